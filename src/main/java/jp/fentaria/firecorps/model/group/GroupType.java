/*
 * Two group kinds, SHOUBOU and IPPAN; GroupSummaryModel.type defaults to SHOUBOU.
 */
package jp.fentaria.firecorps.model.group;

public enum GroupType {
    SHOUBOU,
    IPPAN,
}
