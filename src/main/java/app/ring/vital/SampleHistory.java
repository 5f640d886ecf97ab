/*
 * Extends an activity record with a 60-slot ring buffer of integer samples. addSample advances
 * endIndex and pushes startIndex forward once the ring is full. The window readers walk from
 * startIndex to endIndex with wraparound and return nothing until at least 12 samples are held.
 */
package app.ring.vital;

import android.text.TextUtils;

/** Activity record that also keeps the last 60 samples in a circular buffer. */
public class SampleHistory extends ActivityRecord {

    // Circular buffer of the most recent samples.
    private int[] samples = new int[60];

    private int startIndex = 0, endIndex = 0;
    private int selectedIndex = -1;

    private int baseline;
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    public void addSample(int val) {
        // Samples of 2500 or more are dropped, but negative values are stored. A stored 0 marks a
        // slot as empty, so a sample of 0 is overwritten in place by the next one instead of
        // advancing.
        if (val >= 2500) {
            return;
        }
        if (samples[endIndex] == 0) {
            // current slot is still empty, fill it in place
            samples[endIndex] = val;
        } else {
            endIndex++;
            if (endIndex >= samples.length) {
                endIndex = 0;
            }
            samples[endIndex] = val;
            // When the ring wraps onto the oldest entry, startIndex moves one step so the newest
            // 60 samples remain.
            if (endIndex == startIndex) {
                startIndex++;
                if (startIndex >= samples.length) {
                    startIndex = 0;
                }
            }
        }
    }

    public void setSelectedIndex(int val) {
        this.selectedIndex = val;
    }

    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    public boolean hasData() {
        return steps > 0 || distance > 0 || calories > 0
                || hasFullWindow() || !TextUtils.isEmpty(label);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Pairs of (40, sample - 40) starting at index 1, or null if fewer than 12 samples. */
    public long[] getSeriesPoints() {
        // The count wraps: start 5 and end 4 give 0, which becomes 60. Index 0 of the result stays
        // 0, so 12 samples yield 25 values.
        int num = endIndex - startIndex + 1;
        if (num <= 0) {
            num += samples.length;
        }

        if (num < 12) {
            return null;
        }

        long[] xy = new long[num * 2 + 1];

        for (int n = 0; n < num; n++) {
            int pos = n + startIndex;
            if (pos >= samples.length) {
                pos -= samples.length;
            }
            xy[n * 2 + 1] = 40;
            xy[n * 2 + 2] = samples[pos] - 40;
        }

        return xy;
    }

    public int getLatestSample() {
        return samples[endIndex];
    }

    public int getBaseline() {
        return baseline;
    }

    /** Returns a copy of the buffered samples, oldest first, or null if fewer than 12.
     *
     */
    public int[] getSampleWindow() {
        int num = endIndex - startIndex + 1;
        if (num <= 0) {
            num += samples.length;
        }

        if (num < 12) {
            return null;
        }
        int[] subsamples = new int[num];

        for (int n = 0; n < num; n++) {
            int pos = n + startIndex;
            if (pos >= samples.length) {
                pos -= samples.length;
            }
            subsamples[n] = samples[pos];
        }
        return subsamples;
    }

    public String getLabel() {
        return label;
    }


    public boolean hasFullWindow() {
        // Unlike the readers, this also requires the newest slot to be non-zero, because an empty
        // buffer still has start and end at 0 and counts as one sample.
        if (samples[endIndex] == 0) {
            return false;
        }
        int num = endIndex - startIndex + 1;
        if (num <= 0) {
            num += samples.length;
        }

        return num >= 12;
    }
}
