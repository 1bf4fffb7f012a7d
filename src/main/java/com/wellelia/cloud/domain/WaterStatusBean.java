/*
 * Holds one public string field, is_join, with no behaviour of its own.
 */
package com.wellelia.cloud.domain;

public class WaterStatusBean {

    public String is_join;
}
