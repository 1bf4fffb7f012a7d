/*
 * Holds one page of ContactBean entries together with paging ids and totals, all in public fields.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class ContactListBean {

        public int max_id;
        public int min_id;
        public List<ContactBean> list;
        public int total;
        public int page_total;

}
