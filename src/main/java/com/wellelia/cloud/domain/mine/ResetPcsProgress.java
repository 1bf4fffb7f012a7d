/*
 * Pairs a mode number with a float progress value; the constructor sets both, and each setter
 * replaces one.
 */
package com.wellelia.cloud.domain.mine;

public class ResetPcsProgress
{
    private int mode;
    private float progress;

    public ResetPcsProgress(int mode, float progress) {
        this.mode = mode;
        this.progress = progress;
    }

    public int getMode()
    {
        return mode;
    }

    public float getProgress()
    {
        return progress;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }
}
