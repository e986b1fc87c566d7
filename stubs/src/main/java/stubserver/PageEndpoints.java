/*
 * Stand-in for the app's back-end server: the web pages the app links to (help_url, policy_url,
 * privacy_url, and the sign-up page's usermake_* links): /help (the municipalities served, with their
 * push and water-source support, from the municipality data), /policy, /privacy and /privacy/google.
 */
package stubserver;

public class PageEndpoints implements Endpoints {
    @Override
    public void register(StubServer server) {
        server.path("/help", PageEndpoints::help);
        server.path("/policy", ex -> exact(ex, "/policy", "利用規約",
                "<p>本アプリは消防団員等の連絡・参集のために提供されます。登録情報は所属する市区町村の運用に用いられます。</p>"));
        server.path("/privacy", ex -> ex.path.equals("/privacy/google")
                ? Reply.html("Google プライバシーポリシー", "<p>地図の表示に Google のサービスを利用しています。</p>")
                : exact(ex, "/privacy", "プライバシーポリシー",
                        "<p>ユーザーID・氏名・メールアドレス・所属地域と、火災発生時の現在地を、所属グループ内の共有のためにのみ利用します。</p>"));
    }

    static Reply exact(Exchange ex, String path, String title, String body) {
        return ex.path.equals(path) ? Reply.html(title, body) : Reply.text(404, "nothing at " + ex.path);
    }

    /** GET /help → how to start, and the municipalities the service knows. */
    static Reply help(Exchange ex) {
        if (!ex.path.equals("/help")) {
            return Reply.text(404, "nothing at " + ex.path);
        }
        StringBuilder rows = new StringBuilder();
        for (Municipality m : ex.state.municipalities()) {
            rows.append("<tr><td>").append(Reply.escape(m.name)).append("</td><td>")
                    .append(m.pushSupported ? "対応" : "未対応").append("</td><td>")
                    .append(m.suiriSupported ? "対応" : "未対応").append("</td><td>")
                    .append(m.authorizedSupported && m.isSecurityActive ? "必要" : "不要").append("</td></tr>");
        }
        return Reply.html("ヘルプ",
                "<p>「新規登録」でユーザーIDを作り、所属する市区町村と役職を選んでください。"
                        + "セキュリティーコードは所属先から知らされます。</p>"
                        + "<table><tr><th>市区町村</th><th>プッシュ通知</th><th>水利情報</th><th>セキュリティーコード</th></tr>"
                        + rows + "</table>");
    }
}
