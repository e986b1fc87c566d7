/*
 * Lists the release phases. Each constant overrides getReleasePhaseInt to give its number:
 * FirstRelease is 1 and AddSuiriAndSchedule is 2.
 */
package jp.fentaria.firecorps.util;

/**
 * リリースフェーズ。
 */
public enum ReleasePhase {
    /**
     * 1リリース。
     */
    FirstRelease {
        @Override
        public int getReleasePhaseInt() {
            return 1;
        }
    },

    /**
     * 2リリース。
     * 水利・スケジュール機能が追加される。
     */
    AddSuiriAndSchedule {
        @Override
        public int getReleasePhaseInt() {
            return 2;
        }
    },

    ;

    /**
     * Because this method is abstract, any new constant must supply its own body to compile.
     */
    public abstract int getReleasePhaseInt();
}
