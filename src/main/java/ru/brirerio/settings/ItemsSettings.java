package ru.brirerio.settings;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import ru.brirerio.rmt.call.R;

/**
 * The record formats, indexed by ItemCallRecord's type format.
 */
public class ItemsSettings {

    /**
     * The extension of each format, without the dot.
     */
    public static final String[] OUTS_EXT = {"3gp", "mp3", "ogg", "m4a", "amr"};

    /**
     * The colour each format's name is shown in.
     */
    public static final int[] OUTS_EXT_COLOR = {R.color.fmt_3gp, R.color.fmt_mp3, R.color.fmt_ogg,
            R.color.fmt_m4a, R.color.fmt_amr};

    /**
     * {AudioEncoder, OutputFormat} of each format MediaRecorder writes; the formats the app encodes
     * itself (mp3, ogg) hold only the PCM encoding it records.
     */
    public static final int[][] MAP_FMT = {
            {MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.OutputFormat.THREE_GPP},
            {AudioFormat.ENCODING_PCM_16BIT},
            {AudioFormat.ENCODING_PCM_16BIT},
            {MediaRecorder.AudioEncoder.AAC, MediaRecorder.OutputFormat.MPEG_4},
            {MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.OutputFormat.AMR_NB}
    };
}
