/*
 * Incident kinds, each constant overriding four abstract queries about how its card is shown: the
 * text for a given status, whether it is a mission, whether the parsed address is shown, and
 * whether a map is requested. Fire and Anpi are missions that request a map, and only Fire shows
 * the parsed address. Other answers false to all three flags and always returns the same text.
 */
package jp.fentaria.firecorps.model.incident;

/**
 * 種類
 */
public enum IncidentType {
    Fire {
        @Override
        public String getInfomationMessage(IncidentStatus status) {
            // Only Fire varies its text by status; a null status throws NullPointerException at
            // the switch, and the default branch is reached only by an IncidentStatus constant
            // with no case here.
            switch (status) {
                case FINISHED:
                    return "鎮火";
                case MISTAKE:
                    return "誤報";
                case UNSOLVED:
                    return "出火";
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public boolean isMission() {
            return true;
        }

        @Override
        public boolean isShowParsedAddress() {
            return true;
        }

        @Override
        public boolean isRequestMap() {
            return true;
        }
    },
    Anpi {
        @Override
        public String getInfomationMessage(IncidentStatus status) {
            return "安否確認";
        }

        @Override
        public boolean isMission() {
            return true;
        }

        @Override
        public boolean isShowParsedAddress() {
            return false;
        }
        @Override
        public boolean isRequestMap () { return true; }
    },
    Other {
        @Override
        public String getInfomationMessage(IncidentStatus status) {
            return "メッセージ配信";
        }

        @Override
        public boolean isMission() {
            return false;
        }

        @Override
        public boolean isShowParsedAddress() {
            return false;
        }
        @Override
        public boolean isRequestMap () { return false; }
    };

    /**
     * インシデントカードに表示する文言
     */
    public abstract String getInfomationMessage(IncidentStatus status);

    /**
     * ミッションかどうか
     */
    public abstract boolean isMission();

    /**
     * 解析された住所を表示するかどうか
     */
    public abstract boolean isShowParsedAddress();
    /**
     * 地図を表示するかどうか
     */
    public abstract boolean isRequestMap();
}
