/*
 * Reads and writes the app's settings as typed values in the default SharedPreferences of the
 * given Context, through a small set of protected helpers that the public getters and setters
 * call. Each getter passes a fixed fallback or one supplied by the caller, so an unset key yields
 * that fallback. Each setter saves with commit(), which writes synchronously and returns whether
 * the write succeeded. Some keys are built at call time from a prefix plus an argument, such as a
 * drive type, a boolean flag or an equalizer index. A few settings are stored as strings under
 * keys taken from string resources and are parsed into numbers, with a fixed value used when
 * parsing fails.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privilia.mobile.android.zerodrive.R;

/**
 * Has only static members and holds no state of its own; every method reaches the same preference
 * file through the Context it is given.
 */
public class Settings2 {

    /**
     * Returns the stored string, or defaultValue when the key is absent; as with every getter
     * here, a key stored under another type makes SharedPreferences throw ClassCastException.
     */
    protected static String getString2(Context context, String key, String defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * commit() blocks the calling thread until the change is written and returns true only if the
     * write reached storage; the setters built on these helpers pass that result straight back.
     */
    protected static boolean saveString(Context context, String key, String value)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Uses apply() rather than commit(), so the in-memory preferences drop the key at once while
     * the disk write runs in the background, and no success result can be returned.
     */
    public static void removeKey(Context context, String key)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * True whenever the key holds any value, even one equal to a getter's fallback, so it tells a
     * saved setting apart from an unset one.
     */
    public static boolean containsKey(Context context, String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * An absent key reads as true; only a key saved as false reads false.
     */
    public static boolean isBooleanDefaultTrue(Context context, String key)
    {
        return getBoolean2(context, key, true);
    }

    protected static boolean getBoolean2(Context context, String key, boolean defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    protected static boolean saveBoolean(Context context, String key, boolean value)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    protected static int getInt2(Context context, String key, int defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    protected static boolean saveInt(Context context, String key, int value)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * The key is the drive type followed by "Account", e.g. zdType "X" gives "XAccount", and a
     * null zdType formats as "nullAccount"; an unset account reads as the empty string.
     */
    public static String getAccount(Context context, String zdType)
    {
        return getString2(context, String.format("%sAccount", zdType), "");
    }

    public static String getHost(Context context)
    {
        return getString2(context, "Host", "");
    }

    public static boolean setAppVersion(Context context, int version)
    {
        return saveInt(context, "AppVersion", version);
    }

    public static int getAppVersion(Context context)
    {
        // Reads 0 until a version has been stored.
        return getInt2(context, "AppVersion", 0);
    }

    /**
     * Uses the same CustomEqualizers_<id> key format as getCustomEqualizer, e.g. id 3 writes
     * "CustomEqualizers_3"; both methods must build identical keys for a saved equalizer to be
     * found again.
     */
    public static boolean setCustomEqualizer(Context context, int id, String value)
    {
        return saveString(context, String.format("CustomEqualizers_%d", id), value);
    }

    /**
     * Builds the same key as getAccount, so a value saved here is read back there for the same
     * zdType.
     */
    public static boolean setAccount(Context context, String zdType, String account)
    {
        return saveString(context, String.format("%sAccount", zdType), account);
    }

    public static boolean setHost(Context context, String host)
    {
        return saveString(context, "Host", host);
    }

    public static boolean setBoolean(Context context, String key, boolean status)
    {
        return saveBoolean(context, key, status);
    }

    /**
     * %b turns the flag into "true" or "false", so each first-view setting keeps two independent
     * values; e.g. forPlay true saves under "FileSortForFirstViewtrue".
     */
    public static boolean setFileSortForFirstView(Context context, boolean forPlay, int sort)
    {
        return saveInt(context, String.format("FileSortForFirstView%b", forPlay), sort);
    }

    public static int getFileSortForFirstView(Context context, boolean forPlay)
    {
        // Falls back on 1 when nothing has been saved for that flag.
        return getInt2(context, String.format("FileSortForFirstView%b", forPlay), 1);
    }

    public static boolean setScaleMaximumForFirstView(Context context, boolean forPlay, boolean maximum)
    {
        return saveBoolean(context, String.format("ScaleMaximumForFirstView%b", forPlay), maximum);
    }

    public static boolean getScaleMaximumForFirstView(Context context, boolean forPlay)
    {
        // Falls back on false for either flag value.
        return getBoolean2(context, String.format("ScaleMaximumForFirstView%b", forPlay), false);
    }

    public static boolean setDriveListViewTypeForFirstView(Context context, boolean forPlay, int type)
    {
        return saveInt(context, String.format("DriveListViewTypeForFirstView%b", forPlay), type);
    }

    public static int getDriveListViewTypeForFirstView(Context context, boolean forPlay)
    {
        // Falls back on 1, unlike the file list view type, which falls back on 0.
        return getInt2(context, String.format("DriveListViewTypeForFirstView%b", forPlay), 1);
    }

    public static boolean setFileListViewTypeForFirstView(Context context, boolean forPlay, int type)
    {
        return saveInt(context, String.format("FileListViewTypeForFirstView%b", forPlay), type);
    }

    public static int getFileListViewTypeForFirstView(Context context, boolean forPlay)
    {
        return getInt2(context, String.format("FileListViewTypeForFirstView%b", forPlay), 0);
    }

    public static boolean setKeepSize(Context context, int size)
    {
        return saveInt(context, "KeepSize", size);
    }

    public static int getKeepSize(Context context)
    {
        // Falls back on 1000 when unset.
        return getInt2(context, "KeepSize", 1000);
    }

    public static boolean setTotalCacheSize(Context context, int size)
    {
        return saveInt(context, "TotalCacheSize", size);
    }

    public static int getTotalCacheSize(Context context)
    {
        // Returns -1 when nothing has been saved, unchanged, so callers must handle -1 as well as
        // real sizes.
        return getInt2(context, "TotalCacheSize", -1);
    }

    public static boolean setPhotoCacheSize(Context context, int size)
    {
        return saveInt(context, "PhotoCacheSize", size);
    }

    public static int getPhotoCacheSize(Context context)
    {
        // The per-media cache sizes fall back on 100 for photo, 200 for audio and 1000 for video.
        return getInt2(context, "PhotoCacheSize", 100);
    }

    public static boolean setAudioCacheSize(Context context, int size)
    {
        return saveInt(context, "AudioCacheSize", size);
    }

    public static int getAudioCacheSize(Context context)
    {
        return getInt2(context, "AudioCacheSize", 200);
    }

    public static boolean setVideoCacheSize(Context context, int size)
    {
        return saveInt(context, "VideoCacheSize", size);
    }

    public static int getVideoCacheSize(Context context)
    {
        return getInt2(context, "VideoCacheSize", 1000);
    }

    public static boolean setAudioOfflinePlay(Context context, boolean value)
    {
        return saveBoolean(context, "AudioOfflinePlay", value);
    }

    public static boolean isAudioOfflinePlay(Context context)
    {
        return getBoolean2(context, "AudioOfflinePlay", false);
    }

    /**
     * No dedicated setter exists for this key in this class; setBoolean with "VideoOfflinePlay"
     * writes it.
     */
    public static boolean isVideoOfflinePlay(Context context)
    {
        return getBoolean2(context, "VideoOfflinePlay", false);
    }

    public static boolean setAudioKeepPlayList(Context context, boolean value)
    {
        return saveBoolean(context, "AudioKeepPlayList", value);
    }

    public static boolean isAudioKeepPlayList(Context context)
    {
        // Defaults differ by media: the audio playlist is kept unless turned off, while the video
        // one is not kept unless turned on.
        return getBoolean2(context, "AudioKeepPlayList", true);
    }

    public static boolean setVideoKeepPlayList(Context context, boolean value)
    {
        return saveBoolean(context, "VideoKeepPlayList", value);
    }

    public static boolean isVideoKeepPlayList(Context context)
    {
        return getBoolean2(context, "VideoKeepPlayList", false);
    }

    /**
     * Like the video counterpart, this has no dedicated setter here and is written through
     * setBoolean.
     */
    public static boolean isAudioKeepAlbum(Context context)
    {
        return getBoolean2(context, "AudioKeepAlbum", false);
    }

    public static boolean isVideoKeepAlbum(Context context)
    {
        return getBoolean2(context, "VideoKeepAlbum", false);
    }

    public static boolean setAudioSubtitleAutoLoad(Context context, boolean value)
    {
        return saveBoolean(context, "AudioSubtitleAutoLoad", value);
    }

    public static boolean isAudioSubtitleAutoLoad(Context context)
    {
        return getBoolean2(context, "AudioSubtitleAutoLoad", false);
    }

    public static boolean setVideoSubtitleAutoLoad(Context context, boolean value)
    {
        return saveBoolean(context, "VideoSubtitleAutoLoad", value);
    }

    public static boolean isVideoSubtitleAutoLoad(Context context)
    {
        // Video subtitles auto-load when unset, while audio subtitles do not.
        return getBoolean2(context, "VideoSubtitleAutoLoad", true);
    }

    public static boolean setSubtitleCharsetName(Context context, String name)
    {
        return saveString(context, "SubtitleCharsetName", name);
    }

    public static String getSubtitleCharsetName(Context context)
    {
        return getString2(context, "SubtitleCharsetName", "");
    }

    public static boolean setSubtitleFontSize(Context context, int size)
    {
        return saveInt(context, "SubtitleFontSize", size);
    }

    /**
     * The caller supplies the fallback, so the default font size is decided at each call site
     * rather than in this class.
     */
    public static int getSubtitleFontSize(Context context, int defaultValue)
    {
        return getInt2(context, "SubtitleFontSize", defaultValue);
    }

    public static boolean setSubtitleFontColor(Context context, int color)
    {
        return saveInt(context, "SubtitleFontColor", color);
    }

    public static int getSubtitleFontColor(Context context, int defaultValue)
    {
        return getInt2(context, "SubtitleFontColor", defaultValue);
    }

    public static boolean setSubtitleBackgroundColor(Context context, int color)
    {
        return saveInt(context, "SubtitleBackgroundColor", color);
    }

    public static int getSubtitleBackgroundColor(Context context, int defaultValue)
    {
        return getInt2(context, "SubtitleBackgroundColor", defaultValue);
    }

    public static boolean setSubtitlePadding(Context context, int padding)
    {
        return saveInt(context, "SubtitlePadding", padding);
    }

    public static int getSubtitlePadding(Context context, int defaultValue)
    {
        return getInt2(context, "SubtitlePadding", defaultValue);
    }

    /**
     * Reads its own SubtitleAutoLoad key, separate from the audio and video keys, and is true when
     * unset.
     */
    public static boolean isSubtitleAutoLoad(Context context)
    {
        return getBoolean2(context, "SubtitleAutoLoad", true);
    }

    public static boolean setUseCustomEqualizers(Context context, boolean use)
    {
        return saveBoolean(context, "UseCustomEqualizers", use);
    }

    public static boolean isUseCustomEqualizers(Context context)
    {
        return getBoolean2(context, "UseCustomEqualizers", false);
    }

    public static boolean setPresetEqualizersIndex(Context context, int index)
    {
        return saveInt(context, "PresetEqualizersIndex", index);
    }

    public static int getPresetEqualizersIndex(Context context)
    {
        return getInt2(context, "PresetEqualizersIndex", 0);
    }

    public static boolean setCustomEqualizersIndex(Context context, int index)
    {
        return saveInt(context, "CustomEqualizersIndex", index);
    }

    public static int getCustomEqualizersIndex(Context context)
    {
        return getInt2(context, "CustomEqualizersIndex", 0);
    }

    /**
     * An index never saved yields the empty string; names are kept under a separate
     * CustomEqualizersName_<index> key, so a value and its name are saved and removed
     * independently.
     */
    public static String getCustomEqualizer(Context context, int index)
    {
        return getString2(context, String.format("CustomEqualizers_%d", index), "");
    }

    public static String getCustomEqualizerName(Context context, int index)
    {
        return getString2(context, String.format("CustomEqualizersName_%d", index), "");
    }

    public static boolean setCustomEqualizerName(Context context, int index, String value)
    {
        return saveString(context, String.format("CustomEqualizersName_%d", index), value);
    }

    public static boolean setBassBoostEnable(Context context, boolean value)
    {
        return saveBoolean(context, "BassBoostEnable", value);
    }

    public static boolean isBassBoostEnable(Context context)
    {
        return getBoolean2(context, "BassBoostEnable", false);
    }

    public static boolean setBassBoostStrength(Context context, int index)
    {
        return saveInt(context, "BassBoostStrength", index);
    }

    public static int getBassBoostStrength(Context context)
    {
        return getInt2(context, "BassBoostStrength", 0);
    }

    public static boolean setVirtualizerEnable(Context context, boolean value)
    {
        return saveBoolean(context, "VirtualizerEnable", value);
    }

    public static boolean isVirtualizerEnable(Context context)
    {
        return getBoolean2(context, "VirtualizerEnable", false);
    }

    public static boolean setVirtualizerStrength(Context context, int value)
    {
        return saveInt(context, "VirtualizerStrength", value);
    }

    public static int getVirtualizerStrength(Context context)
    {
        return getInt2(context, "VirtualizerStrength", 0);
    }

    public static boolean setVirtualizerType(Context context, int value)
    {
        return saveInt(context, "VirtualizerType", value);
    }

    public static int getVirtualizerType(Context context)
    {
        return getInt2(context, "VirtualizerType", 0);
    }

    public static long getPreviewSize(Context context)
    {
        // Both the key and the fallback come from string resources, and the value is read with
        // getString, so this preference must be stored as a string; a value stored as an int would
        // make getString throw.
        String previewSizeValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.SettingKeyPreviewSize), context.getResources().getString(R.string.PreviewSizeDefaultValue));
        // Kept only when parsing throws NumberFormatException, which includes a null string; the
        // result is then 100 * 1024 = 102400.
        int previewSize = 100;
        try {
            // e.g. "512" parses to 512 and the method returns 524288, while "-1" returns -1.
            previewSize = Integer.parseInt(previewSizeValue);
        }
        catch (NumberFormatException ignored) {
        }
        // The stored value is in KB; -1 is passed through unchanged
        return (previewSize == -1 ? previewSize : previewSize * 1024L);
    }

    public static int getFileAssociationWithPhoto(Context context)
    {
        // Same parse-with-fallback pattern as getPreviewSize but without scaling; an unparseable
        // value gives 1.
        String fileAssociationWithPhotoValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.FileAssociationWithPhotoKey), context.getResources().getString(R.string.FileAssociationWithPhotoDefaultValue));
        int fileAssociationWithPhoto = 1;
        try {
            fileAssociationWithPhoto = Integer.parseInt(fileAssociationWithPhotoValue);
        }
        catch (NumberFormatException ignored) {
        }
        return fileAssociationWithPhoto;
    }

    public static int getFileAssociationWithAudio(Context context)
    {
        String fileAssociationWithAudioValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.FileAssociationWithAudioKey), context.getResources().getString(R.string.FileAssociationWithAudioDefaultValue));
        int fileAssociationWithAudio = 1;
        try {
            fileAssociationWithAudio = Integer.parseInt(fileAssociationWithAudioValue);
        }
        catch (NumberFormatException ignored) {
        }
        return fileAssociationWithAudio;
    }

    public static int getFileAssociationWithVideo(Context context)
    {
        String fileAssociationWithVideoValue = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.FileAssociationWithVideoKey), context.getResources().getString(R.string.FileAssociationWithVideoDefaultValue));
        // Unlike photo and audio, an unparseable video value falls back on 0.
        int fileAssociationWithVideo = 0;
        try {
            fileAssociationWithVideo = Integer.parseInt(fileAssociationWithVideoValue);
        }
        catch (NumberFormatException ignored) {
        }
        return fileAssociationWithVideo;
    }
}
