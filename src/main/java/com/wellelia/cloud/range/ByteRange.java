/*
 * Holds an inclusive byte span that stays open until an end is set by the two-argument constructor
 * or setEnd.
 */
package com.wellelia.cloud.range;

public class ByteRange
{
    public long start;
    public long end;
    public boolean open = true;

    public ByteRange(long start)
    {
        this.start = start;
    }

    public ByteRange(long start, long end)
    {
        this.start = start;
        this.end = end;
        this.open = false;
    }

    public long getLength()
    {
        // Both ends count, so start 100 and end 199 give 100.
        return this.end - this.start + 1;
    }

    public void setEnd(long end)
    {
        this.end = end;
        this.open = false;
    }
}
