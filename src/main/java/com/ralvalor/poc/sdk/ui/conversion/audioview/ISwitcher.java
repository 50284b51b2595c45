package com.ralvalor.poc.sdk.ui.conversion.audioview;

/**
 * 状态切换者
 */
public interface ISwitcher {

	/**
	 * 开启切换者，开始工作
	 */
	public abstract void start();

	/**
	 * 停止切换者，任何状态下都立刻停止工作
	 */
	public abstract void stop();

	/**
	 * 切换者关闭，关闭后需要释放资源
	 */
	public abstract void release();
}
