/*
 * Declares the contract for upload chooser fragments: subclasses return the list of selected id or
 * path strings.
 */
package com.wellelia.cloud.fragment.netdisk;

import com.wellelia.cloud.fragment.BaseFragment;

import java.util.List;

public abstract class UploadChooserBaseFragment extends BaseFragment {

    /**
     * 获取已选择的id/path列表
     *
     * @return 已选择的id/path列表
     */
    public abstract List<String> getSelectedPaths();

}
