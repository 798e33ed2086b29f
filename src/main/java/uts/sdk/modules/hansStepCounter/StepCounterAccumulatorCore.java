/*
 * Turns cumulative step-counter readings into per-day step totals, and marks a day as incomplete
 * when counting could not start at midnight or when a reboot or sensor reset breaks the count. A
 * caller passes each raw reading, together with the previous GlobalState and the current
 * DayRecord, to observeRaw. It gets back a new record and a new state, and should store both and
 * pass them into the next call. All types are immutable, so every change builds a new object.
 * buildPersistedSnapshot and buildSnapshotForRecord turn a stored record into the SnapshotResult
 * handed to higher layers. Notes are joined with mergeNote.
 */
package uts.sdk.modules.hansStepCounter;

/**
 * 步数累加核心状态机（Java 版）。
 *
 *   1) 数据流：observeRaw → 输出 {dayRecord, globalState}。
 *   2) 持久化快照：buildPersistedSnapshot 以 max(lastUpdatedAt, trackedFromTime) 作为 endTime。
 *   3) ACCURATE_WINDOW：60s。
 *
 * 核心模型：
 *   1) 传感器返回累计的原始步数 rawSteps。
 *   2) 插件用 "delta = rawSteps - lastRaw" 把仅变化的部分算出来，归到当天。
 *   3) rawSteps < lastRaw 或 bootMarker 不一致即视为传感器被 reset（典型：设备重启），标记断档，
 *      避免负数污染。
 */
public final class StepCounterAccumulatorCore {

	/** accurate 窗口 60s：首次观测距当日起点不超过该值时，记录视为完整。 */
	public static final long ACCURATE_WINDOW_MS = 60L * 1000L;
	/** 两次 bootMarker 之差不超过该值时视为同一次启动。 */
	public static final long BOOT_MARKER_TOLERANCE_MS = 120L * 1000L;

	/**
	 * These notes are attached through mergeNote, which skips one that is already contained in the
	 * existing text, so repeated gaps do not repeat the message.
	 */
	public static final String NOTE_CROSS_DAY_GAP = "插件跨越午夜期间未观测传感器，今天的步数仅从恢复观测后继续累计。";
	public static final String NOTE_FIRST_OBSERVATION_LATE = "今日统计从插件首次观测时开始累计，更早步数可能未计入。";
	public static final String NOTE_PERSISTED_SNAPSHOT = "当前结果基于最近一次已持久化的观测快照，等待下一次传感器事件刷新。";
	public static final String NOTE_REBOOT_GAP = "设备重启或传感器累计值重置，当天步数可能存在缺口。";

	private StepCounterAccumulatorCore() {
		// 工具类，禁止构造
	}

	/** 全局状态：跨天共享 lastRaw / lastSeenAt / bootMarker。 */
	public static final class GlobalState {
		/**
		 * When false, lastRaw and bootMarker are not used as a baseline; the next observation only
		 * sets them.
		 */
		private final boolean hasLastRaw;
		private final float lastRaw;
		private final long lastSeenAt;
		private final long bootMarker;

		public GlobalState(boolean hasLastRaw, float lastRaw, long lastSeenAt, long bootMarker) {
			this.hasLastRaw = hasLastRaw;
			this.lastRaw = lastRaw;
			this.lastSeenAt = lastSeenAt;
			this.bootMarker = bootMarker;
		}

		public boolean hasLastRaw() { return hasLastRaw; }
		public float getLastRaw() { return lastRaw; }
		public long getLastSeenAt() { return lastSeenAt; }
		public long getBootMarker() { return bootMarker; }
	}

	/** 单日累计结果。 */
	public static final class DayRecord {
		private final String day;
		private final int steps;
		private final long trackedFromTime;
		private final long firstSeenAt;
		private final long lastUpdatedAt;
		private final boolean accurate;
		private final String note;

		public DayRecord(
			String day,
			int steps,
			long trackedFromTime,
			long firstSeenAt,
			long lastUpdatedAt,
			boolean accurate,
			String note
		) {
			this.day = day;
			this.steps = steps;
			this.trackedFromTime = trackedFromTime;
			this.firstSeenAt = firstSeenAt;
			this.lastUpdatedAt = lastUpdatedAt;
			this.accurate = accurate;
			this.note = note;
		}

		public String getDay() { return day; }
		public int getSteps() { return steps; }
		public long getTrackedFromTime() { return trackedFromTime; }
		public long getFirstSeenAt() { return firstSeenAt; }
		public long getLastUpdatedAt() { return lastUpdatedAt; }
		public boolean isAccurate() { return accurate; }
		public String getNote() { return note; }
	}

	/** 一次观测输出。 */
	public static final class ObservationResult {
		private final DayRecord dayRecord;
		private final GlobalState globalState;

		public ObservationResult(DayRecord dayRecord, GlobalState globalState) {
			this.dayRecord = dayRecord;
			this.globalState = globalState;
		}

		public DayRecord getDayRecord() { return dayRecord; }
		public GlobalState getGlobalState() { return globalState; }
	}

	/** 给上层 build 出来的结果（统一于"快照模型"）。 */
	public static final class SnapshotResult {
		private final int steps;
		private final long startTime;
		private final long endTime;
		/**
		 * Boxed so that a record whose trackedFromTime is not positive is reported as null instead
		 * of 0.
		 */
		private final Long trackedFromTime;
		private final boolean accurate;
		private final String note;

		public SnapshotResult(
			int steps,
			long startTime,
			long endTime,
			Long trackedFromTime,
			boolean accurate,
			String note
		) {
			this.steps = steps;
			this.startTime = startTime;
			this.endTime = endTime;
			this.trackedFromTime = trackedFromTime;
			this.accurate = accurate;
			this.note = note;
		}

		public int getSteps() { return steps; }
		public long getStartTime() { return startTime; }
		public long getEndTime() { return endTime; }
		public Long getTrackedFromTime() { return trackedFromTime; }
		public boolean isAccurate() { return accurate; }
		public String getNote() { return note; }
	}

	/** 空全局状态。 */
	public static GlobalState emptyGlobalState() {
		// An all-false state makes the next observeRaw treat its reading as the first baseline.
		return new GlobalState(false, 0F, 0L, 0L);
	}

	/** 新建一条空 DayRecord。 */
	public static DayRecord createDayRecord(String day, long now, long dayStartTime) {
		// For example, with dayStartTime 0, a now of 60000 still counts as accurate and tracking
		// starts at 0; a now of 60001 starts tracking at now and adds the late-start note.
		boolean withinFirstWindow = now <= dayStartTime + ACCURATE_WINDOW_MS;
		long trackedFrom = withinFirstWindow ? dayStartTime : now;
		return new DayRecord(
			day,
			0,
			trackedFrom,
			now,
			now,
			withinFirstWindow,
			withinFirstWindow ? null : NOTE_FIRST_OBSERVATION_LATE
		);
	}

	/**
	 * 核心状态机：把一次原始累计值 + bootMarker 输出 DayRecord 与新 GlobalState。
	 *
	 * @param rawSteps     本次传感器返回的累计原始值
	 * @param now          当前时间戳
	 * @param bootMarker   当前应被认为的"本次启动的起点"
	 * @param dayStartTime 当天的起始时间戳
	 * @param day          当前日期
	 * @param lastDay      上次记录的日期
	 * @param global       全局游标
	 * @param record       当前 day 的累计记录（如为空则按空起始化）
	 * @return             新的 DayRecord + GlobalState
	 */
	public static ObservationResult observeRaw(
		float rawSteps,
		long now,
		long bootMarker,
		long dayStartTime,
		String day,
		String lastDay,
		GlobalState global,
		DayRecord record
	) {
		// A missing state or record is replaced by an empty one, so a first call may pass null for
		// both; day must not be null, because day.equals is called below.
		GlobalState current = global != null ? global : emptyGlobalState();
		DayRecord currentRecord = record != null
			? record
			: createDayRecord(day, now, dayStartTime);

		// 首次进入：把当前 raw 当成基线，不做 delta
		if (current.hasLastRaw()) {
			boolean sameBoot = isSameBoot(current.getBootMarker(), bootMarker);
			// Each value is truncated to int before subtracting, so readings of 10.7 and 11.2 give
			// a delta of 1.
			int rawDelta = (int) rawSteps - (int) current.getLastRaw();
			// A negative delta or a boot marker more than 120 s away is handled as a reset, and no
			// steps are added.
			if (sameBoot && rawDelta >= 0) {
				// A null or different lastDay takes the cross-day branch, so the steps between the
				// last reading and this one are dropped instead of being credited to today.
				if (day.equals(lastDay)) {
					if (rawDelta > 0) {
						currentRecord = new DayRecord(
							currentRecord.getDay(),
							currentRecord.getSteps() + rawDelta,
							currentRecord.getTrackedFromTime(),
							currentRecord.getFirstSeenAt(),
							currentRecord.getLastUpdatedAt(),
							currentRecord.isAccurate(),
							currentRecord.getNote()
						);
					}
				} else {
					// 跨天：午夜前后的增量无法归属，不计入当天
					currentRecord = markRecordInaccurate(
						currentRecord,
						NOTE_CROSS_DAY_GAP,
						now,
						dayStartTime
					);
				}
			} else if (day.equals(lastDay)) {
				// 跨 reboot 或传感器 reset
				currentRecord = markRecordInaccurate(
					currentRecord,
					NOTE_REBOOT_GAP,
					now,
					dayStartTime
				);
			}
		}

		// 无论有没有 delta，刷新 lastUpdatedAt（用于持久化快照）
		DayRecord updated = new DayRecord(
			currentRecord.getDay(),
			currentRecord.getSteps(),
			currentRecord.getTrackedFromTime(),
			currentRecord.getFirstSeenAt(),
			now,
			currentRecord.isAccurate(),
			currentRecord.getNote()
		);
		// The baseline always moves to this reading and boot marker, even after a reset or a day
		// change, so the next delta is measured from here.
		GlobalState newState = new GlobalState(
			true,
			rawSteps,
			now,
			bootMarker
		);
		return new ObservationResult(updated, newState);
	}

	/** 把一条 record 标记为"难以还原"状态，并合并 note。 */
	public static DayRecord markRecordInaccurate(
		DayRecord record,
		String note,
		long now,
		long dayStartTime
	) {
		// If the day has no steps and tracking still starts at or before midnight, the start is
		// moved to now. This stops an incomplete day from claiming coverage from midnight. With
		// dayStartTime 1000, steps 0 and trackedFrom 1000, it becomes now.
		long trackedFromTime = record.getTrackedFromTime();
		if (
			record.getSteps() <= 0 &&
			(trackedFromTime <= 0 || trackedFromTime <= dayStartTime)
		) {
			trackedFromTime = now;
		}
		return new DayRecord(
			record.getDay(),
			record.getSteps(),
			trackedFromTime,
			record.getFirstSeenAt(),
			record.getLastUpdatedAt(),
			false,
			mergeNote(record.getNote(), note)
		);
	}

	/**
	 * 持久化快照：endTime 取 lastUpdatedAt 与 trackedFromTime 中较大者。
	 *
	 * @param record     当前 day 记录
	 * @param startTime  快照起始时间
	 * @param note       可选追加 note
	 */
	public static SnapshotResult buildPersistedSnapshot(
		DayRecord record,
		long startTime,
		String note
	) {
		// A record with trackedFromTime 5000 and lastUpdatedAt 3000 gives endTime 5000, so the
		// snapshot never ends before tracking began.
		long endTime = Math.max(record.getLastUpdatedAt(), record.getTrackedFromTime());
		return buildSnapshotForRecord(record, startTime, endTime, note);
	}

	/**
	 * 真正的快照构造：endTime 由调用方决定。
	 */
	public static SnapshotResult buildSnapshotForRecord(
		DayRecord record,
		long startTime,
		long endTime,
		String note
	) {
		Long trackedFromTime = record.getTrackedFromTime() > 0
			? record.getTrackedFromTime()
			: null;
		return new SnapshotResult(
			Math.max(record.getSteps(), 0),
			startTime,
			endTime,
			trackedFromTime,
			record.isAccurate(),
			mergeNote(record.getNote(), note)
		);
	}

	/** 把多段 note 用空格合并，跳过空值与重复。 */
	public static String mergeNote(String existing, String addition) {
		if (isBlank(existing)) {
			return isBlank(addition) ? null : addition;
		}
		if (isBlank(addition)) {
			return existing;
		}
		// This is a substring check, so an addition that appears anywhere inside the existing text
		// is not appended again.
		if (existing.contains(addition)) {
			return existing;
		}
		return existing + " " + addition;
	}

	/** 判断字符串是否为 null 或仅含空白。 */
	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** 两次 bootMarker 在容差内视为同一次 reboot。 */
	private static boolean isSameBoot(long a, long b) {
		// For example, markers 1000 and 121000 differ by exactly 120000 ms and still count as the
		// same boot; 121001 would not.
		return Math.abs(a - b) <= BOOT_MARKER_TOLERANCE_MS;
	}
}
