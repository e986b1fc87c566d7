/*
 * Counts failed attempts for a request so retry logic stops once MAX_ERROR is reached, and it is
 * passed along across retries.
 */
package jp.fentaria.firecorps.api;

/**
 * 途中でリクエストが失敗して、ループした場合に、簡単に再取得できるようにするためのブツ
 */
public class RequestSave {
    /**
     * 最大エラー回数
     */
    static final int MAX_ERROR = 10;

    /**
     * エラー回数
     */
    int errorNum = 0;

    public RequestSave() {
    }

    /**
     * 再試行回数に到達しているかを取得する
     *
     * @return
     */
    public boolean isRetryOver() {
        return errorNum >= MAX_ERROR;
    }

    /**
     * エラー回数を1つインクリメントする。
     */
    public void incError() {
        ++errorNum;
    }
}
