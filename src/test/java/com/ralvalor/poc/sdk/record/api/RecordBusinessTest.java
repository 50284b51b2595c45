/*
 * Checks RecordBusiness's message calls against a local RecordMessageServer. setUp starts the stub
 * on port 0 and reads back its actual port. It sets poc.mis.url to that port before any request,
 * and tearDown stops the stub and clears the property. create and sync wrap the create and
 * sync-by-time calls, blocking on the first emission of each returned stream; create expects code
 * 0 and returns the new message id. The test creates messages in two groups and reads back one
 * group's first page, newest first, with its fields. It then removes one message and cancels the
 * other, expecting each to drop out of sync while the second group keeps its message.
 */
package com.ralvalor.poc.sdk.record.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.record.api.bean.BaseRecordResponse;
import com.ralvalor.poc.sdk.record.api.bean.CancelMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.CreateMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.RemoveMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.SynctimeMessageRequest;
import com.ralvalor.poc.sdk.ui.history.POCHistoryMessage;
import com.ralvalor.poc.stubs.record.RecordMessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordBusinessTest {

    private RecordMessageServer mis;

    @Before
    public void setUp() throws Exception {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        mis = new RecordMessageServer();
        mis.start(0);
        System.setProperty("poc.mis.url", "http://127.0.0.1:" + mis.getPort() + "/");
    }

    @After
    public void tearDown() {
        mis.stop();
        System.clearProperty("poc.mis.url");
    }

    private String create(String group, String owner, String url) {
        CreateMessageRequest request = new CreateMessageRequest();
        request.setGroupUri(group);
        request.setOwner(owner);
        request.setFileUrl(url);
        request.setFileSize("2500");
        // blockingFirst waits for the first emitted response and rethrows if the stream fails
        // instead.
        BaseRecordResponse<String> response = RecordBusiness.createTalkGroupMessage(request).blockingFirst();
        assertEquals(0, response.getCode());
        return response.getData();
    }

    private List<String> sync(String group) {
        SynctimeMessageRequest request = new SynctimeMessageRequest();
        request.setGroupUri(group);
        request.setPage(1);
        List<String> urls = new ArrayList<>();
        // Only file URLs are compared, which is enough to tell the messages apart.
        for (POCHistoryMessage m : RecordBusiness.gettTalkGroupMessageBySynctime(request).blockingFirst().getData()) {
            urls.add(m.getFileUrl());
        }
        return urls;
    }

    @Test
    public void createdMessageSyncsBackThenRemoveAndCancelTakeItAway() {
        String first = create("g1", "alice", "http://files/a.mp3");
        String second = create("g1", "bob", "http://files/b.mp3");
        create("g2", "carol", "http://files/c.mp3");

        SynctimeMessageRequest request = new SynctimeMessageRequest();
        request.setGroupUri("g1");
        // No page is set here, while sync asks for page 1; both are expected to return the group's
        // messages.
        List<POCHistoryMessage> page = RecordBusiness.gettTalkGroupMessageBySynctime(request).blockingFirst().getData();
        assertEquals(2, page.size());
        // Newest first, so the second message created is at index 0.
        POCHistoryMessage newest = page.get(0);
        assertEquals("http://files/b.mp3", newest.getFileUrl());
        assertEquals("2500", newest.getFileSize());
        // createTime comes back as "yyyy-MM-dd HH:mm:ss" text.
        assertTrue(newest.getCreateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        RemoveMessageRequest remove = new RemoveMessageRequest();
        remove.setTalkGroupMessageId(first);
        assertEquals(0, RecordBusiness.removeTalkGroupMessage(remove).blockingFirst().getCode());
        assertEquals(List.of("http://files/b.mp3"), sync("g1"));

        CancelMessageRequest cancel = new CancelMessageRequest();
        cancel.setTalkGroupMessageId(second);
        assertEquals(0, RecordBusiness.cancelTalkGroupMessage(cancel).blockingFirst().getCode());
        assertEquals(List.of(), sync("g1"));
        // Removing and cancelling in one group leave the other group's message in place.
        assertEquals(List.of("http://files/c.mp3"), sync("g2"));
        // A message already taken away is not found again.
        assertEquals(RecordMessageServer.CODE_NOT_FOUND, RecordBusiness.cancelTalkGroupMessage(cancel).blockingFirst().getCode());
    }
}
