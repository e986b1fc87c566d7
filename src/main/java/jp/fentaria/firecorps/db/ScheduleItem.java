/*
 * Pairs a decoded ScheduleModel with its per-user Extra flags, as built by ScheduleDatabase.load
 * and list. Getters read straight from the model, converting DateModel values to Date on every
 * call, and isFinished defers to ScheduleDatabase.isFinished.
 */
package jp.fentaria.firecorps.db;

import java.util.Date;

import jp.fentaria.firecorps.model.calendar.DateModel;
import jp.fentaria.firecorps.model.calendar.ScheduleModel;

/**
 * 予定情報を扱う
 */
public class ScheduleItem {
    final ScheduleDatabase.Extra extra;

    final ScheduleModel model;

    public ScheduleItem(ScheduleModel model, ScheduleDatabase.Extra extra) {
        this.model = model;
        this.extra = extra;
    }

    public String getUniqueId() {
        return model.uniqueId;
    }

    /**
     * Builds a new Date on each call, so compare results with equals rather than ==.
     */
    public Date getStartDate() {
        return DateModel.toDate(model.startDate);
    }

    public Date getEndDate() {
        return DateModel.toDate(model.endDate);
    }

    public ScheduleModel getModel() {
        return model;
    }

    public ScheduleDatabase.Extra getExtra() {
        return extra;
    }

    /**
     * 終了したアイテムかどうかを取得する
     * <p/>
     * 全日の場合、その日いっぱい終わらないとこの結果にはならない
     *
     * @return 終了している場合はtrue
     */
    public boolean isFinished() {
        return ScheduleDatabase.isFinished(model);
    }

    /**
     * カレンダー追加済の場合はtrue
     *
     * @return
     */
    public boolean isCopyed() {
        // Reads the Extra held here; getExtra returns that same object, so a changed flag is saved
        // by passing this item to ScheduleDatabase.update(ScheduleItem).
        return extra.copyed;
    }

    /**
     * 終日の場合はtrue
     *
     * @return
     */
    public boolean isAllday() {
        return model.allDay;
    }
}
