package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's filter (a GPU renderer, not served here): the base type of the preview
 * filters. Nothing is rendered; each filter keeps the values it is given.
 */
public class GPUImageFilter {
}
