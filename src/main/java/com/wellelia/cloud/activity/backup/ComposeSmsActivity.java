package com.wellelia.cloud.activity.backup;

import com.wellelia.cloud.base.BaseActivity;

/**
 * 创建新消息
 */
public class ComposeSmsActivity extends BaseActivity {
}
