/*
 * Shows an alarm ringtone chooser as a single-choice dialog and hands the chosen sound URI back to
 * the caller as the activity result. Silence and YoWindow sit at fixed list positions ahead of the
 * system alarm tones read from RingtoneManager, so buildResultIntent and playSound turn a list
 * position into a URI with the same offset rule. Each click stops the current preview and plays
 * the new choice. OK returns the selection, while cancel, back and the activity stopping all just
 * finish.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import rs.core.locale.LocalizedStrings;
import rs.core.service.CrashReporter;

import yo.alarm.AlarmSoundPlayer;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmSounds;
import yo.alarm.lib.provider.AlarmProvider;
import yo.app.AndroidStrings;
import yo.app.R;
import yo.host.HostApp;
import yo.ui.YoActivity;

public class RingtonePickerActivity extends YoActivity {
	private RingtoneManager ringtoneManager;
    private AlarmSoundPlayer soundPlayer;
    /**
     * Holds the list position last clicked. openDialog seeds it with the preselected item, so
     * pressing OK without clicking returns the initial choice.
     */
    private int selectedPosition;
    public static final Uri yoWindowUri = AlarmSounds.YOWINDOW_SOUND_URI;
    
    // Fixed list positions; system ringtones start at SYSTEM_OFFSET.
    private static int SILENT_POSITION=0;
	private static int YO_WINDOW_POSITION=1;
	/**
	 * A system tone at cursor index i is shown at list position i + 2, so list position 5 reads
	 * cursor index 3.
	 */
	private static int SYSTEM_OFFSET=2;

	public RingtonePickerActivity() {
		super(HostApp.readinessProvider);
	}



	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.empty_activity);
		Uri existingUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

		ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
		
		openDialog(existingUri);

		soundPlayer = new AlarmSoundPlayer(getApplicationContext());

	}

	@Override
	protected void onBeforeDestroy() {
		// Releases the player and clears the field, so later stopSound calls skip it.
		if (soundPlayer!=null)
		{
			soundPlayer.release();
			soundPlayer = null;
		}
	}


	/**
	 * Maps a list position to the picked URI. It returns null after showing an error toast when a
	 * system tone can't be resolved.
	 */
	private Intent buildResultIntent(int position){
		Intent result = new Intent();
		Uri uri;
		if (position==YO_WINDOW_POSITION)
			uri = yoWindowUri;
		else if (position==SILENT_POSITION)
			uri = AlarmProvider.SILENT_URI;
		else {
			uri = getRingtoneUriAt(position);
		}
		if (uri==null)
		{
			Toast.makeText(this, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show();
			return null;
		}
		result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
		return result;
	}

    /**
     * Converts a list position to a cursor index. A stale cursor is reported and yields null,
     * which both callers treat as an error.
     */
    private Uri getRingtoneUriAt(int position){
	    try {
		    return ringtoneManager.getRingtoneUri(position - SYSTEM_OFFSET);
	    }catch(StaleDataException e) {
		    CrashReporter.recordException(e);
		    return null;
	    }
    }

	private void onRingtoneSelected(DialogInterface dialogInterface, int which)
	{
		AlarmLog.debug("onClick: picked ringtone item=%d", which);
		selectedPosition = which;
		stopSound();
		playSound(which);
	}

	/**
	 * When buildResultIntent returns null, no setResult happens, so the caller receives the
	 * default cancelled result.
	 */
	private void onPositiveClick(DialogInterface dialogInterface, int i){
		dialogInterface.dismiss();
		Intent result = buildResultIntent(selectedPosition);
		if(result != null){ //can be null if there was an error
			setResult(Activity.RESULT_OK, result);
		}
		finish();
	}

	private void onNegativeClick(DialogInterface dialogInterface, int i){
		dialogInterface.dismiss();
		finish();
	}

	private void onCancel(DialogInterface dialogInterface){
		dialogInterface.dismiss();
		finish();
	}

	private void openDialog(Uri existingUri){
		AlarmLog.debug("openDialog");
		
		Cursor toneCursor = ringtoneManager.getCursor();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The array is sized for the two fixed entries plus one entry per system tone, so 4 tones
		// give 6 titles.
		CharSequence[] ringToneTitle = new CharSequence[toneCursor.getCount() + SYSTEM_OFFSET];
		ringToneTitle[SILENT_POSITION] = LocalizedStrings.translate("Silence");
		ringToneTitle[YO_WINDOW_POSITION] = LocalizedStrings.translate("YoWindow");
		Uri defaultAlarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		int representsExisting = -1;
		int representsDefault = -1;
		while(toneCursor.moveToNext()){
			// Column 1 of the RingtoneManager cursor holds the tone title.
			ringToneTitle[toneCursor.getPosition() + SYSTEM_OFFSET] = toneCursor.getString(1);
			Uri systemAlarmTone = ringtoneManager.getRingtoneUri(toneCursor.getPosition());
			if(systemAlarmTone != null && existingUri != null && systemAlarmTone.equals(existingUri)){
				representsExisting = toneCursor.getPosition();
			}
			if(systemAlarmTone != null && systemAlarmTone.equals(defaultAlarmTone)){ //the default alarm
				representsDefault = toneCursor.getPosition();
			}
		}
		AlarmLog.debug("openDialog: ringToneTitle count=%d", ringToneTitle.length);

		// The preselection order is: a system tone equal to the existing URI, then the YoWindow
		// URI, then the default alarm tone but only when no URI was passed, and otherwise Silence.
		// An unrecognised non-null URI therefore selects Silence.
		int checkedItem;
		if(representsExisting == -1){
			if(yoWindowUri.equals(existingUri)){
				checkedItem = YO_WINDOW_POSITION;
			} else {
				if(existingUri == null && representsDefault != -1){
					checkedItem = representsDefault + SYSTEM_OFFSET;
				} else {
					checkedItem = SILENT_POSITION;
				}
			}
		} else {
			checkedItem = representsExisting + SYSTEM_OFFSET; //if the represented selected tone is available in toneCursor we adjust it to prevent position clash
		}
		selectedPosition = checkedItem;
		builder.setSingleChoiceItems(ringToneTitle, checkedItem, this::onRingtoneSelected);
		builder.setTitle(AndroidStrings.getSystemString("ringtone_picker_title", LocalizedStrings.translate("Ringtones")));
		builder.setPositiveButton(android.R.string.ok, this::onPositiveClick);
		builder.setNegativeButton(android.R.string.cancel, this::onNegativeClick);
		builder.setOnCancelListener(this::onCancel);

		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Silence plays nothing. System tones are resolved the same way as in buildResultIntent, and a
	 * tone that can't be resolved shows a toast instead of playing.
	 */
	private void playSound(int position)
	{
		AlarmLog.debug("playSound: position=%d", position);
		Uri uri;
		if (position==YO_WINDOW_POSITION)
			uri = yoWindowUri;
		else if (position==SILENT_POSITION)
			return;
		else {
			uri = getRingtoneUriAt(position);
		}
		if (uri==null)
		{
			Toast.makeText(this, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		soundPlayer.play(uri);
	}

    private void stopSound(){
    	if(soundPlayer != null){
		    soundPlayer.stop();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopSound();
    }

    @Override
    protected void onStop() {
        // Leaving the foreground stops the preview and closes the picker. A result is set only
        // through the OK button.
        stopSound();
	    finish();
        super.onStop();
    }
}
