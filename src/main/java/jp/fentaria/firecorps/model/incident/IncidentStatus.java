/*
 * Three incident states, each overriding isAdEnable: FINISHED and MISTAKE return true and UNSOLVED
 * returns false.
 */
package jp.fentaria.firecorps.model.incident;

/**
 * 状態
 */
public enum IncidentStatus {
    /**
     * 鎮火済み
     */
    FINISHED {
        @Override
        public boolean isAdEnable() {
            return true;
        }
    },
    MISTAKE {
        @Override
        public boolean isAdEnable() {
            return true;
        }
    },
    UNSOLVED {
        @Override
        public boolean isAdEnable() {
            return false;
        }
    };

    public abstract boolean isAdEnable();

    /**
     * Delegates to isAdEnable, so a constant's single override decides both answers.
     */
    public boolean isFinished() {
        return isAdEnable();
    }

    /**
     * インシデント完了時間(hour)
     */
    public final static double INCIDENT_FINISHING_TIME_HOUR = 12;
    /**
     * インシデント完了時間(ms)
     */
    public final static long INCIDENT_FINISHING_TIME_MS = (long)(INCIDENT_FINISHING_TIME_HOUR * 1000 * 60 * 60);

}
