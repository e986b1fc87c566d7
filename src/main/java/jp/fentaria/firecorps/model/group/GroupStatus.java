/*
 * Status values held in GroupDetailModel.status; the sample data in this package uses MEMBER,
 * PENDING and NONE.
 */
package jp.fentaria.firecorps.model.group;

public enum GroupStatus {
    MEMBER,
    PENDING,
    REQUESTED,
    NONE,
}
