package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's transform filter: keeps the 4x4 matrix the preview is scaled by. */
public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D;

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }
}
