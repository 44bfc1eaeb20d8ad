package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/** Stand-in for GPUImage's filter group: keeps the filters it chains, in order. */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }
}
