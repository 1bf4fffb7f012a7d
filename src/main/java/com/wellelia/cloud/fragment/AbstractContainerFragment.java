package com.wellelia.cloud.fragment;

/**
 * 描述：抽象容器Fragment
 * <p/>
 */
public abstract class AbstractContainerFragment extends BaseFragment {

}
