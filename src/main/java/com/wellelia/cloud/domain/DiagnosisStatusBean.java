/*
 * A plain holder of one public text field, with no logic, so it is null until a reply fills it.
 */
package com.wellelia.cloud.domain;

/**
 * Whether remote diagnosis by support is allowed on the box: remotediag_status "1" when it is.
 */
public class DiagnosisStatusBean {
    public String remotediag_status;
}
