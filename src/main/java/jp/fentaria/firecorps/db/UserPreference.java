/*
 * Declares the user preference keys, each method naming one stored value and its type;
 * UserPreference_ exposes a matching typed accessor for each key, with its default.
 */
package jp.fentaria.firecorps.db;

public interface UserPreference {
    /* 通知系 */
    String gcmToken();

    /* 地図共有 */
    boolean sharedMyLocation();

    /* 自分のID情報 */
    String userId();

    /* 自分のユーザーメアド */
    String userEmail();

    String apiToken();

    String notificationSound();

    long missionUpdateSpanMS();

    /**
     * 直近の申請IDを保持する
     */
    String lastReplyIncidentId();

    /**
     * 初期化済みの場合true
     */
    boolean initialized();

    /**
     * 一斉のみのモード
     */
    boolean ippanOnly();

    /**
     * 自分自身の電話番号 yyy-xxxx-zzzz
     */
    String userPhoneNumber();
}
