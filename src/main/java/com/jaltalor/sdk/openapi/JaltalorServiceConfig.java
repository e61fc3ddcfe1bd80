/*
 * Holds the init settings (location, app user id, listener) that JaltalorApi.init reads. Instances
 * come only from newBuilder().build(), since the constructor is private, and have getters but no
 * setters, so they do not change after build. Any field left unset on the builder stays null.
 */
package com.jaltalor.sdk.openapi;

import com.jaltalor.sdk.JaltalorServiceListener;

/**
 * Jaltalor Api接口使用
 */
public class JaltalorServiceConfig {
	/**
	 * 当前用户城市信息，目前用户xx市xx区域，例：广西省南宁市 目前用户的具体位置信息，例：经纬度：39,116
	 * 简略经纬度：31.2333,121.4816
	 */
	private String mLocation;
	/**
	 * 当前app的唯一标示，用来进行区分不同用户提供推荐服务，建议使用用户账号或者设备等进行赋值。
	 */
	private String mAppUid;

	/**
	 * Sdk初始化成功的回调对象
	 */
	private JaltalorServiceListener mJaltalorServiceListener;

	public JaltalorServiceListener getJaltalorServiceListener() {
		return mJaltalorServiceListener;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getAppUid() {
		return mAppUid;
	}

	/**
	 * Values are copied at build time, so changing the builder afterwards does not affect a config
	 * already built.
	 */
	private JaltalorServiceConfig(Builder builder) {
		mLocation = builder.mLocation;
		mAppUid = builder.mAppUid;
		mJaltalorServiceListener = builder.mJaltalorServiceListener;
	}

	/**
	 * 返回一个builder实例
	 * 
	 * @return
	 */
	public static Builder newBuilder() {
		// Each call returns a separate builder, so configs built from different builders share no
		// state.
		return new Builder();
	}

	/**
	 * {@link JaltalorApi#init(android.content.Context, JaltalorServiceConfig) 初始化Sdk时候的配置工具}
	 */
	public static class Builder {
		/**
		 * Builder fields mirror the config fields one for one and start as null.
		 */
		private String mLocation;
		private String mAppUid;
		private JaltalorServiceListener mJaltalorServiceListener;

		private Builder() {
		}

		/**
		 * Each setter returns this so calls can be chained before build().
		 */
		public Builder setJaltalorServiceListener(JaltalorServiceListener jaltalorServiceListener) {
			this.mJaltalorServiceListener = jaltalorServiceListener;
			return this;
		}

		public Builder setLocation(String location) {
			this.mLocation = location;
			return this;
		}

		public Builder setAppUid(String appUid) {
			this.mAppUid = appUid;
			return this;
		}

		/**
		 * No field is checked here; JaltalorApi.init only logs a missing listener and does not stop.
		 */
		public JaltalorServiceConfig build() {
			return new JaltalorServiceConfig(this);
		}

	}

}
