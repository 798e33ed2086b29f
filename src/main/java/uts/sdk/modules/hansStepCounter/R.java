package uts.sdk.modules.hansStepCounter;

/**
 * 占位 R，class 工程没有 res/ 资源。
 */
public final class R {
	/** 禁止外部实例化。 */
	private R() {
	}
}
