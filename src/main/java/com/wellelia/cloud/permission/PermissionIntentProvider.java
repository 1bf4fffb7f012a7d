/*
 * Contract for building a settings intent; an implementation may throw any exception.
 */
package com.wellelia.cloud.permission;

import android.content.Intent;

public interface PermissionIntentProvider {

    Intent createIntent() throws Exception;
}
