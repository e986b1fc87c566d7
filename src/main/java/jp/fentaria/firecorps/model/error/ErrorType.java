/*
 * Lists error categories, each giving user-facing Japanese text through its own override of the
 * abstract messageText. Some constants share wording: UNKNOWN_USER and PASSWORD_UNMATCH return
 * identical text, and PARAMETER_INVALID and UNKNOWN do too. GROUP_NO_PERMISSION,
 * INVITE_NOT_USERAREA and INVITE_NOT_USERPOST return String.format templates rather than finished
 * text, so callers must fill their %s slots.
 */
package jp.fentaria.firecorps.model.error;

public enum ErrorType {

    EXIST_USERID {
        @Override
        public String messageText() {
            return  "ユーザーIDが既に利用されています。\n別なユーザーIDを入力してください。";
        }
    },

    UNKNOWN_USER {
        @Override
        public String messageText() {
            // The text is the same as PASSWORD_UNMATCH's, so the shown message does not tell the
            // user which of the id or the password failed.
            return "ユーザーID、もしくはパスワードが一致しません。\n入力内容を確認して下さい。";
        }
    },
    PASSWORD_UNMATCH {
        @Override
        public String messageText() {
            return "ユーザーID、もしくはパスワードが一致しません。\n入力内容を確認して下さい。";
        }
    },
    UNKNOWN_EMAIL {
        @Override
        public String messageText() {
            return "入力されたメールアドレスが存在しません。";
        }
    },

    UNAUTHORIZED {
        @Override
        public String messageText() {
            return "別な端末でログインされています。\n利用を継続する場合は再度この端末でログインしてください。";
        }
    },

    PARAMETER_INVALID {
        @Override
        public String messageText() {
            return "通信に失敗しました。\n通信環境を確認し、しばらく待って再度お試しください。";
        }
    },

    GROUP_NO_PERMISSION {
        @Override
        public String messageText() {
            // Template with one %s slot; printing it unformatted shows the raw placeholder.
            return "%sを操作する権限がありません。";
        }
    },

    SUIRI_NO_PERMISSION {
        @Override
        public String messageText() {
            return "この市区町村の水利情報を操作する権限がありません。";
        }
    },

    INVITE_NOT_USERAREA {
        @Override
        public String messageText() {
            // Template with two %s slots, so the caller must supply two arguments.
            return "%s %sに所属していません。";
        }
    },
    INVITE_NOT_TOKEN {
        @Override
        public String messageText() {
            return "招待IDが無効です。\n再度グループへの招待を受け取ってください。";
        }
    },
    INVITE_NOT_USERPOST {
        @Override
        public String messageText() {
            // Template with two %s slots filled in order.
            return "%sに所属するためには、%sの役割が必要です。";
        }
    },

    MODEL_NOT_RECEIVED {
        @Override
        public String messageText() {
            return "通信結果を正常に受け取れませんでした。\n通信環境を確認し、しばらく待って再度お試しください。";
        }
    },

    EMOJI_RECEIVED {
        @Override
        public String messageText() {
            return "入力情報に非対応の文字（絵文字等）が含まれています。\n入力文字を確認し、再度送信してください。";
        }
    },

    UNKNOWN {
        @Override
        public String messageText() {
            return "通信に失敗しました。\n通信環境を確認し、しばらく待って再度お試しください。";
        }
    };

    /**
     * Each constant must supply a body; a new constant without an override will not compile
     * because this method is abstract.
     */
    public abstract String messageText();

}
