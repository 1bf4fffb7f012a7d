/*
 * Holds a public list of strings, which is null until assigned.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class BindAppBean {
    public List<String> bindApp;
}
