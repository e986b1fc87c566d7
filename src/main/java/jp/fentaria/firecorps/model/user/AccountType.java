/*
 * Two account categories, each described by the comment on its constant.
 */
package jp.fentaria.firecorps.model.user;

public enum AccountType {

    /**
     * 消防団アカウント
     */
    SHOUBOUDAN,

    /**
     * その他アカウント
     */
    OTHER
}
