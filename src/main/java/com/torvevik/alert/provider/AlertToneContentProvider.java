/*
 * Content provider that serves bundled raw sound resources as file descriptors for reading. A
 * static UriMatcher maps fixed path strings to R.raw values. openAssetFile switches on the match
 * to open that resource through the Context saved in attachInfo, and any other URI goes to
 * ContentProvider's default. Query, insert, update, delete and getType return nothing, so only
 * descriptor requests produce data.
 */
package com.torvevik.alert.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.torvevik.alert.R;

import java.io.FileNotFoundException;

public class AlertToneContentProvider extends ContentProvider {
	
	/**
	 * Must equal the authority this provider is registered under in the manifest, or the system
	 * will not route these URIs here.
	 */
	private static final String AUTHORITY = "com.torvevik.provider.AlertToneContentProvider";

	/**
	 * Base URI only: callers append one of the registered path strings, while the bare URI matches
	 * nothing and falls to the default branch.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	private static final UriMatcher uriMatcher;
	
	static {
		// Unregistered URIs yield NO_MATCH (-1), which reaches the default case.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		uriMatcher.addURI(AUTHORITY, "2130968579", R.raw.alertalert1);
		uriMatcher.addURI(AUTHORITY, "2130968580", R.raw.alertalert2);
		uriMatcher.addURI(AUTHORITY, "2130968581", R.raw.alertalert3);
		uriMatcher.addURI(AUTHORITY, "2130968582", R.raw.alertalert4);
		uriMatcher.addURI(AUTHORITY, "2130968583", R.raw.alertalert5);
		uriMatcher.addURI(AUTHORITY, "2130968607", R.raw.warning);
		uriMatcher.addURI(AUTHORITY, "2130968600", R.raw.beep5);
		uriMatcher.addURI(AUTHORITY, "2130968577", R.raw.alertalarm_electronic);
		uriMatcher.addURI(AUTHORITY, "2130968578", R.raw.alertalarm_quickbell);
		uriMatcher.addURI(AUTHORITY, "2130968584", R.raw.alertbbpro_alarm);
		uriMatcher.addURI(AUTHORITY, "2130968586", R.raw.alerthigh_alert);
		uriMatcher.addURI(AUTHORITY, "2130968587", R.raw.alertnotifier_contentment);
		uriMatcher.addURI(AUTHORITY, "2130968588", R.raw.alertnotifier_crystal);
		uriMatcher.addURI(AUTHORITY, "2130968589", R.raw.alertnotifier_entrance);
		uriMatcher.addURI(AUTHORITY, "2130968590", R.raw.alertnotifier_greeter);
		uriMatcher.addURI(AUTHORITY, "2130968591", R.raw.alertnotifier_lightspeed);
		uriMatcher.addURI(AUTHORITY, "2130968592", R.raw.alertnotifier_lucid);
		uriMatcher.addURI(AUTHORITY, "2130968593", R.raw.alertnotifier_nymph);
		uriMatcher.addURI(AUTHORITY, "2130968594", R.raw.alertnotifier_soapbreak);
		uriMatcher.addURI(AUTHORITY, "2130968595", R.raw.alertnotifier_spell);
		uriMatcher.addURI(AUTHORITY, "2130968596", R.raw.alertringer_tinkerbell);
		uriMatcher.addURI(AUTHORITY, "2130968576", R.raw.alertadvisory_alarm_noise);
		uriMatcher.addURI(AUTHORITY, "2130968585", R.raw.alertcrisis_alarm_noise);
		uriMatcher.addURI(AUTHORITY, "2130968599", R.raw.alertwarning_alarm_noise);
		uriMatcher.addURI(AUTHORITY, "2130968597", R.raw.alertsystem_adv_alarm_noise);
		uriMatcher.addURI(AUTHORITY, "2130968598", R.raw.alertsystem_alarm_noise);
	}
	
	/**
	 * Null until attachInfo runs; openAssetFile dereferences it for every matched URI.
	 */
	private Context context;
	
	/**
	 * Stores the context before super.attachInfo, which is where the framework calls onCreate, so
	 * the field is set by the time the provider is used.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info){
		this.context = context;
		super.attachInfo(context, info);
	}

	/**
	 * The mode argument is ignored for matched sounds: openRawResourceFd returns a read-only
	 * descriptor with offset and length into the package, and works only for raw resources stored
	 * uncompressed.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		AssetFileDescriptor fd = null;
		switch (uriMatcher.match(uri)) {
			// The case labels are the R.raw values themselves, so they must be compile-time
			// constants, as R fields are in an application module.
			case R.raw.alertalert1:
				//R.raw.alertalert1
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalert1 );
				break;
			case R.raw.alertalert2:
				//R.raw.alertalert2
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalert2 );
				break;
			case R.raw.alertalert3:
				//R.raw.alertalert3
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalert3 );
				break;
			case R.raw.alertalert4:
				//R.raw.alertalert4
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalert4 );
				break;
			case R.raw.alertalert5:
				//R.raw.alertalert5
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalert5 );
				break;
			case R.raw.warning:
				//R.raw.warning
				fd = this.context.getResources().openRawResourceFd( R.raw.warning );
				break;
			case R.raw.beep5:
				//R.raw.beep5
				fd = this.context.getResources().openRawResourceFd( R.raw.beep5 );
				break;
			case R.raw.alertalarm_electronic:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalarm_electronic );
				break;
			case R.raw.alertalarm_quickbell:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertalarm_quickbell );
				break;
			case R.raw.alertbbpro_alarm:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertbbpro_alarm );
				break;
			case R.raw.alerthigh_alert:
				fd = this.context.getResources().openRawResourceFd( R.raw.alerthigh_alert );
				break;
			case R.raw.alertnotifier_contentment:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_contentment );
				break;
			case R.raw.alertnotifier_crystal:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_crystal );
				break;
			case R.raw.alertnotifier_entrance:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_entrance );
				break;
			case R.raw.alertnotifier_greeter:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_greeter );
				break;
			case R.raw.alertnotifier_lightspeed:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_lightspeed );
				break;
			case R.raw.alertnotifier_lucid:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_lucid );
				break;
			case R.raw.alertnotifier_nymph:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_nymph );
				break;
			case R.raw.alertnotifier_soapbreak:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_soapbreak );
				break;
			case R.raw.alertnotifier_spell:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertnotifier_spell );
				break;
			case R.raw.alertringer_tinkerbell:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertringer_tinkerbell );
				break;
			case R.raw.alertadvisory_alarm_noise:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertadvisory_alarm_noise );
				break;
			case R.raw.alertcrisis_alarm_noise:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertcrisis_alarm_noise );
				break;
			case R.raw.alertwarning_alarm_noise:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertwarning_alarm_noise );
				break;
			case R.raw.alertsystem_adv_alarm_noise:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertsystem_adv_alarm_noise );
				break;
			case R.raw.alertsystem_alarm_noise:
				fd = this.context.getResources().openRawResourceFd( R.raw.alertsystem_alarm_noise );
				break;
			// Unmatched URIs go to ContentProvider.openAssetFile, which by default calls openFile
			// and so throws FileNotFoundException.
			default:
				fd = super.openAssetFile(uri, mode);
		}
		return fd;
	}
	
	/**
	 * The data-access methods are stubs: delete and update report 0 rows, and insert, getType and
	 * query return null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Returns true so the framework treats the provider as loaded; no setup is needed here because
	 * the matcher is built statically.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
