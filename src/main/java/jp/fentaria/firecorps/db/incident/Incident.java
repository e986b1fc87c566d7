/*
 * Holds one incident record: a unique id, type, status and modified time that are set once, a bit
 * set of read, reply and push-reminder flags, and an IncidentDatabase.Extra with overview,
 * location, sender and member details. isFinished treats any non-mission as finished. It also
 * treats an UNSOLVED mission as finished once INCIDENT_FINISHING_TIME_HOUR has passed since
 * modified. getStatus reports such a mission as FINISHED, while getStatusDirect keeps the stored
 * value. The icon and title getters choose resources from the type, the training flag and that
 * finished state. Deprecated setters overwrite the flags or write into the shared extra.
 */
package jp.fentaria.firecorps.db.incident;

import com.eaglesakura.lib.android.game.util.GameUtil;

import java.util.Date;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.util.Util;

/**
 * 指令情報を保持する
 *
 */
public class Incident {
    /**
     * 開封済み
     */
    public static final int STATUS_READED_BIT = 0x1 << 0;

    /**
     * 返信済み
     */
    public static final int STATUS_REPLYED_BIT = 0x1 << 1;

    /**
     * 指令開始リマインダ
     */
    public static final int STATUS_INCIDENTSTART_PUSH_BIT = 0x1 << 2;

    /**
     * 指令終了リマインダ
     */
    public static final int STATUS_INCIDENTFINISH_PUSH_BIT = 0x1 << 3;

    private final String uniqueId;

    /**
     * 指令の種類
     */
    private final IncidentType type;

    private final IncidentStatus status;

    /**
     * 更新日時
     */
    private final Date modified;

    /**
     * フラグ情報
     */
    private int flags;

    /**
     * Getters other than getAnswerMember, getMember and the two sender-name lookups, which catch
     * exceptions, read extra with no null check.
     */
    private final IncidentDatabase.Extra extra;

    public Incident(String uniqueId, IncidentType type, IncidentStatus status, Date modified, int flags, IncidentDatabase.Extra extra) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.status = status;
        this.modified = modified;
        this.flags = flags;
        this.extra = extra;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getNumMails() {
        return extra.num_mails;
    }

    public String getOverview() {
        return extra.overview;
    }

    public Date getModified() {
        return modified;
    }

    public IncidentType getType() {
        return type;
    }

    /**
     * 地図リクエストが必要ならtrue
     *
     * @return
     */
    public boolean isRequestMap() {
        return type.isRequestMap();
    }

    public boolean isTraining() {
        return extra.training;
    }

    public boolean isAdView() {
        return extra.adView;
    }

    public double getLat() {
        return extra.lat;
    }

    public double getLng() {
        return extra.lng;
    }

    public boolean isReliability() {
        return extra.reliability;
    }

    public boolean isDistribution() {
        return extra.distribution;
    }

    public boolean isNavi() {
        return extra.navi;
    }

    /**
     * Accepts only the two push-reminder bits; passing the read or reply bit throws
     * IllegalArgumentException. Example: flags 0b0101 with STATUS_INCIDENTSTART_PUSH_BIT (4) gives
     * 5 & 4 = 4, so it returns true.
     */
    public boolean isPushBooted(int bit) {
        if (bit == STATUS_INCIDENTFINISH_PUSH_BIT || bit == STATUS_INCIDENTSTART_PUSH_BIT) {
            return (flags & bit) == bit;
        } else {
            throw new IllegalArgumentException("bit :: " + bit);
        }
    }


    /**
     * 指令開始プッシュが発行済みであればtrue
     *
     * @return
     */
    public boolean isIncidentStartPushBooted() {
        // Example: flags 0b1010 (replied, finish reminder sent) gives 10 & 4 = 0, so this is false
        // while isIncidentFinishPushBooted is true.
        return (flags & STATUS_INCIDENTSTART_PUSH_BIT) == STATUS_INCIDENTSTART_PUSH_BIT;
    }

    /**
     * 指令終了プッシュが発行済みであればtrue
     *
     * @return
     */
    public boolean isIncidentFinishPushBooted() {
        return (flags & STATUS_INCIDENTFINISH_PUSH_BIT) == STATUS_INCIDENTFINISH_PUSH_BIT;
    }

    /**
     * 開封済みならtrue
     *
     * @return
     */
    public boolean isReaded() {
        return (flags & STATUS_READED_BIT) == STATUS_READED_BIT;
    }

    /**
     * 返信済みならtrue
     *
     * @return
     */
    public boolean isReplyed() {
        return (flags & STATUS_REPLYED_BIT) == STATUS_REPLYED_BIT;
    }

    /**
     * 指令ならtrue
     *
     * @return
     */
    public boolean isMission() {
        return type.isMission();
    }

    /**
     * 安否メッセージならtrue
     *
     * @return
     */
    public boolean isAnpi() {
        return type == IncidentType.Anpi;
    }

    public String getAnswerMember() {
        // Returns "" when extra is null instead of throwing.
        return extra != null ? extra.answerMember : "";
    }

    public String getMember() {
        return extra != null ? extra.member : "";
    }

    /**
     * 終了状態ならtrue
     *
     * @return
     */
    public boolean isFinished() {
        // For a type that isMission rejects, the method returns true at once, so getStatus and the
        // icon getters show it in its ended form.
        if (!isMission()) {
            // 指令以外は終了と同様の扱いをする
            return true;
        }

        // Any stored status other than UNSOLVED counts as finished, however little time has
        // passed.
        if (getStatusDirect() != IncidentStatus.UNSOLVED) {
            return true;
        }

        // An UNSOLVED mission ends INCIDENT_FINISHING_TIME_HOUR after its modified time, the same
        // offset getAutoFinishedTime adds.
        return !Util.isExistTime(this.modified.getTime(), IncidentStatus.INCIDENT_FINISHING_TIME_HOUR);
    }

    /**
     * 自動終了になる時間を返す。
     * 更新日時の12時間後。
     *
     * @return Date時間
     */
    public long getAutoFinishedTime() {
        // 12 hours in ms. A mission modified at 1,000 ms finishes at 43,201,000 ms.
        return this.modified.getTime() + IncidentStatus.INCIDENT_FINISHING_TIME_MS;
    }

    /**
     * 自動終了になるまでの時間差を返す（あと何ミリ秒でfinishになるか）。
     *
     * @return Date時間の差分
     */
    public long getAutoFinishedDelay() {
        // Subtracts the current time from the auto-finish time, so the value goes negative once
        // that time has passed. Example: a finish time 5,000 ms ago gives -5000.
        long nowTimeMillis = System.currentTimeMillis();
        long finishedTimeMillis = getAutoFinishedTime();
        return finishedTimeMillis - nowTimeMillis;
    }

    /**
     * 未対応状態の指令であるならtrue
     *
     * @return
     */
    public boolean isUnsolvedMission() {
        // Unlike isFinished, this ignores elapsed time, so an UNSOLVED mission past its finish
        // time still returns true here.
        return isMission() && getStatusDirect() == IncidentStatus.UNSOLVED;
    }


    public String getSenderShikuchousonId() {
        return extra.sender.id;
    }

    public String getSenderTodoufukenName() {
        // A null extra or sender, or any exception from the lookup, is swallowed and the method
        // returns "".
        try {
            return AreaDatabase.toTodoufukenNameFromShikuchousonId(extra.sender.id);
        } catch (Exception e) {

        }
        return "";
    }

    public String getSenderShikuchousonName() {
        try {
            // An empty name returns "", and an exception while reading extra.sender also falls
            // through to "".
            if (GameUtil.isEmpty(extra.sender.name)) {
                return "";
            } else {
                return extra.sender.name;
            }
        } catch (Exception e) {

        }
        return "";
    }

    public String getParsedAddress() {
        // A missing parsed address becomes "", so callers can use the result without a null check.
        return extra.parsedAddress != null ? extra.parsedAddress : "";
    }

    public String getpureParsedAddress() {
        return extra.pureparsedAddress != null ? extra.pureparsedAddress : "";
    }
    /**
     * 送信されたステータスを返す。
     * 制限時間経過などによってステータスが変動する場合はあるが、
     * それらの適用前のステータスが返る。
     *
     * @return
     */
    public IncidentStatus getStatusDirect() {
        return status;
    }

    public IncidentStatus getStatus() {
        // Only UNSOLVED is rewritten. It becomes FINISHED when isFinished holds: at once for a
        // non-mission, and for a mission once its finish time has passed. Every other stored
        // status is returned unchanged.
        if (status == IncidentStatus.UNSOLVED && isFinished()) {
            return IncidentStatus.FINISHED;
        }
        return status;
    }

    /**
     * 指令状態に応じた、メール状態のアイコンドローアブルIDを返す
     *
     * @return ドローアブルID
     */
    public int getMailInfoDrawableId() {
        // The replied bit is checked before the read bit, so a replied incident shows the replied
        // icon even when the read bit is clear.
        if (isReplyed()) {
            return R.drawable.icon_mail_replyed;
        }

        if (isReaded()) {
            return R.drawable.icon_mail_open;
        } else {
            return R.drawable.icon_mail_noopen;
        }
    }

    /**
     * 指令状態に応じたアクションバータイトルを返す。
     *
     * @return アクションバータイトル。
     */
    public String getActionbarTitle() {
        // Training changes only the fire title; any type other than Fire or Anpi gets the
        // message-delivery title.
        if (type == IncidentType.Fire) {
            if (isTraining()) {
                return "訓練火災";
            }
            return "火災";
        } else if (type == IncidentType.Anpi) {
            return "安否確認";
        } else {
            return "メッセージ配信";
        }
    }

    /**
     * 指令状態に応じたmapアイコンIDを返す
     *
     * @return ドローアブルID
     */
    public int getIncidentDrawableId() {
        // A fire uses the active or the ended icon according to isFinished, which includes the
        // time limit. Among ended fires, MISTAKE is checked before training, so a training fire
        // with status MISTAKE gets the mistake icon.
        if (type == IncidentType.Fire) {
            if (!isFinished()) {
                if (isTraining()) {
                    return R.drawable.map_incident_firetraining;
                }
                return R.drawable.map_incident_fire;
            }

            if (status == IncidentStatus.MISTAKE) {
                return R.drawable.map_incident_mistake;
            } else if (isTraining()) {
                return R.drawable.map_incident_tinkatraining;
            } else {
                return R.drawable.map_incident_tinka;
            }
        } else if (type == IncidentType.Anpi) {
            // The ended icon follows isFinished, so it appears at once whenever isMission rejects
            // this type.
            if (isFinished()) {
                return R.drawable.icon_anpi_end;
            }
            return R.drawable.icon_anpi;

        } else {
            // メッセージ配信
            return R.drawable.icon_message;
        }
    }

    /**
     * 市町村アイコンのドローアブルIDを返す
     *
     * @return ドローアブルID
     */
    public int getIncidentMunicipalityDrawableId() {
            return R.drawable.icon_municipality;
    }

    /**
     * Flagsを書き換える
     *
     * @param flags
     */
    @Deprecated
    public void setStatusFlags(int flags) {
        // Replaces the whole bit set, so callers must merge bits themselves. Example:
        // setStatusFlags(getStatusFlags() | STATUS_READED_BIT) marks the incident as read and
        // keeps the other bits.
        this.flags = flags;
    }

    @Deprecated
    public int getStatusFlags() {
        return flags;
    }

    /**
     * overviewを書き換える
     *
     * @param overview
     */
    @Deprecated
    public void setOverview(String overview) {
        // Writes into the Extra object passed to the constructor, so any other holder of that same
        // object sees the new overview.
        this.extra.overview = overview;
    }

    /**
     * メール数を書き換える
     *
     * @param num
     */
    @Deprecated
    public void setNumMails(int num) {
        // Also writes into that shared Extra, so getNumMails on any holder of it returns the new
        // count.
        this.extra.num_mails = num;
    }
}
