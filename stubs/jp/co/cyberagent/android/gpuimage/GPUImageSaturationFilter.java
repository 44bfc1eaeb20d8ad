package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's saturation filter: keeps the saturation (0 is greyscale). */
public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }
}
