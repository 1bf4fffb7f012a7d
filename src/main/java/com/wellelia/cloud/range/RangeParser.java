/*
 * Turns the server's range record into the byte ranges still to upload. parseRangesFromJson checks
 * the reply and extracts the range string, defaulting to the whole file. parseRanges walks its
 * semicolon-separated start-end pairs, keeping one open ByteRange that each following pair closes.
 * Bound and order errors are thrown as IllegalAccessException.
 */
package com.wellelia.cloud.range;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

import org.json.JSONObject;

public class RangeParser
{
    /**
     * Returns the gaps between ascending, non-overlapping start-end pairs. Example with fileLength
     * 500 and "0-99;200-299": the first pair opens a range at 100, and the second closes it at 199
     * and opens one at 300. That range, being the last entry's, ends at 499, giving 100-199 and
     * 300-499.
     */
    public static ArrayList<ByteRange> parseRanges(String strRanges, long fileLength) throws IllegalAccessException
    {
        ArrayList<ByteRange> rangeList = new ArrayList<>();
        // Null or empty input means nothing is recorded, so the whole file, 0 to fileLength - 1,
        // is returned.
        if (TextUtils.isEmpty(strRanges)) {
            rangeList.add(new ByteRange(0L, fileLength - 1));
            return rangeList;
        }
        String[] sRanges = strRanges.split(";");
        long start;
        long end;
        ByteRange lastRange = null;
        for (int i = 0; i < sRanges.length; i++) {
            // Entries lacking a dash or not splitting into exactly two parts are skipped.
            if (sRanges[i].contains("-")) {
                String[] startAndEnd = sRanges[i].split("-");
                if (startAndEnd.length == 2) {
                    try {
                        start = Long.parseLong(startAndEnd[0]);
                        end = Long.parseLong(startAndEnd[1]);
                        // Only the first entry can add a leading gap, 0 to start - 1, when the
                        // recorded bytes do not begin at 0.
                        if (i == 0) {
                            if (start != 0) {
                                if (start - 1 >= fileLength)
                                {
                                    throw new IllegalAccessException("Range error: EndPosition " + (start - 1) + " out of file size " + fileLength + "(1)");
                                }

                                rangeList.add(new ByteRange(0, start - 1));
                            }
                            start = end + 1;
                            if (start >= fileLength) {
                                // end 越界, 不创建新的range
                                break;
                            }

                            lastRange = new ByteRange(start);

                            // With one entry there is no later pair to close the range, so it runs
                            // to the file's last byte.
                            if (sRanges.length == i + 1)
                            {
                                lastRange.setEnd(fileLength - 1);
                                rangeList.add(lastRange);
                            }
                        } else if (lastRange != null) {
                            if (lastRange.open) {
                                if (start - 1 >= fileLength)
                                {
                                    throw new IllegalAccessException("Range error: EndPosition " + (start - 1) + " out of file size " + fileLength + "(2)");
                                }

                                // Rejects a pair starting at or before the open range's start,
                                // which would make an empty or negative gap.
                                if (start - 1 < lastRange.start)
                                {
                                    throw new IllegalAccessException("Range error: " + lastRange.start + "," + (start - 1));
                                }
                                
                                lastRange.setEnd(start - 1);
                                rangeList.add(lastRange);
                                lastRange = null;

                                start = end + 1;
                                if (start >= fileLength) {
                                    // end 越界, 不创建新的range
                                    break;
                                }

                                lastRange = new ByteRange(start);
                                if (sRanges.length == i + 1)
                                {
                                    lastRange.setEnd(fileLength - 1);
                                    rangeList.add(lastRange);
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }

        return rangeList;
    }

    public static ArrayList<ByteRange> parseRangesFromJson(JSONObject result, long size) throws IllegalAccessException {
        if (result == null || !result.has("data"))
        {
            throw new IllegalAccessException("Range error: no data");
        }

        // The range string sits under data, then data again; a missing inner object or a null
        // range means the whole file is returned.
        JSONObject data = result.optJSONObject("data") == null ? null : result.optJSONObject("data").optJSONObject("data");

        if (data != null && !data.isNull("range"))
        {
            return parseRanges(data.optString("range"), size);
        } else {
            ArrayList<ByteRange> list = new ArrayList<>();
            list.add(new ByteRange(0, size - 1));
            return list;
        }
    }
}
