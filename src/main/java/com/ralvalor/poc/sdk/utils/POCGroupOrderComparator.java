package com.ralvalor.poc.sdk.utils;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Order of the group list: pinned groups first, among them by pin order (topStickIndex) and then
 * the latest pinned first (topStickTime); then every group by name (Chinese names by pinyin),
 * groups without a name last.
 */
public class POCGroupOrderComparator implements Comparator<DBGroupEntity> {
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(DBGroupEntity o1, DBGroupEntity o2) {
        boolean top1 = o1.getIsTopStick();
        boolean top2 = o2.getIsTopStick();
        if (top1 != top2) {
            return top1 ? -1 : 1;
        }
        if (top1) {
            if (o1.getTopStickIndex() != o2.getTopStickIndex()) {
                return Integer.compare(o1.getTopStickIndex(), o2.getTopStickIndex());
            }
            if (o1.getTopStickTime() != o2.getTopStickTime()) {
                return Long.compare(o2.getTopStickTime(), o1.getTopStickTime());
            }
        }
        String name1 = o1.getRoomName();
        String name2 = o2.getRoomName();
        if (name1 == null || name2 == null) {
            return name1 == null ? (name2 == null ? 0 : 1) : -1;
        }
        return collator.compare(name1, name2);
    }
}
