/*
 * Loads an activity's track on a background thread from a gzip-compressed binary cache file named
 * after the activity id, downsampling long tracks to about 10000 rows. When no cache file exists,
 * onPostExecute starts the save or parse task for the account type, with this task as its
 * listener, and that task calls back onTaskComplete. For TCX accounts the last completed activity
 * is kept in the static cachedTCXActivity and reused instead of parsing again. The caller's
 * listener is then notified with this task, whose getActivity returns the activity holding the
 * track.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.ActivityModel;
import sk.fenlevel.gcviewer.models.TrackModel;
import sk.fenlevel.gcviewer.utils.TaskUtils;

/**
 * This task loads a cached track from its file.
 * If the track isn't cached it loads it from the account's service or parses the TCX file.
 *
 */
public class TrackLoadTask extends AsyncTask<Void, Void, Integer> implements ITaskListener {
	
	public static final int TRACK_DOESNT_EXIST = 0;
	public static final int TRACK_LOADED = 1;
	public static final int TRACK_ERROR = 2;
	
	/**
	 * Static, so it is shared by every task; any TCX request reuses it while it is set.
	 */
	public static ActivityModel cachedTCXActivity = null;

	private int result;
	private ActivityModel am;
	private boolean outOfMemory = false;
	private int accountType;
	private String extra;
	private final ITaskListener listener;
	private final Context ctx;

	public TrackLoadTask(int accountType, ActivityModel am, ITaskListener listener, Context ctx, String extra) {
		this.accountType = accountType;
		this.am = am;
		this.listener = listener;
		this.ctx = ctx;
		this.extra = extra;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (ctx != null) {
			if (am != null) {
				File file = new File(ctx.getExternalFilesDir(null), am.id + ".track2");
				if (file.exists()) {
					try {
						GZIPInputStream gis = new GZIPInputStream(new FileInputStream(file));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] data = new byte[16384];
						int nRead;

						while ((nRead = gis.read(data, 0, data.length)) != -1) {
							baos.write(data, 0, nRead);
						}
						baos.flush();
						gis.close();
						TrackModel track = new TrackModel();

						ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
						// header: version (unused), field count, value count
						bb.getInt();
						int fields = bb.getInt();

						int values = bb.getInt();

						// Each field is a pair of ints: the graph type, then its column index.
						for (int i = 0; i < fields; i++) {
							track.addType(bb.getInt(), bb.getInt(), 1);
						}

						Log.d("vals", values + "");
						// keep only every skip-th row of long tracks
						int skip = Math.max(values / 10000, 1);
						// The number of kept rows is values divided by skip, rounded up: 25000
						// rows give a skip of 2 and 12500 slots, while 9000 rows give a skip of 1
						// and keep all.
						track.preProcessTypes((values + skip - 1) / skip);
						double[] vals = track.values;
						int field = 0;
						int row = 0;
						int rowSamples = 0;
						// Doubles are stored row by row; each slot is overwritten by skip
						// consecutive source rows, so it ends up holding the last row of its
						// group.
						while (bb.remaining() != 0) {
							vals[(field % fields) + (row * fields)] = bb.getDouble();
							field++;
							if (field == fields) {
								rowSamples++;
								field = 0;
								if (rowSamples == skip) {
									row++;
									rowSamples = 0;
								}
							}
						}
						am.track2 = track;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						outOfMemory = true;
					}
					// Also reached after a caught I/O error or OutOfMemoryError, when track2 may
					// not have been set; the outOfMemory flag lets onPostExecute warn the user.
					return TRACK_LOADED;
				} else {
					return TRACK_DOESNT_EXIST;
				}
			} else {
				return TRACK_ERROR;
			}
		}
		return TRACK_ERROR;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (!isCancelled()) {
			if (outOfMemory) {
				Toast.makeText(ctx, "You are low on memory, please contact us at support@mail.example to resolve this", Toast.LENGTH_LONG).show();
			}
	
			// With no cache, the track is fetched or parsed by account type, and each started task
			// reports back through onTaskComplete.
			if (result == TRACK_DOESNT_EXIST) {
				if (accountType == AccountModel.TYPE_GARMIN) {
					TaskUtils.startTask(new GarminSaveTask2(am, this, ctx));
				} else if (accountType == AccountModel.TYPE_SPORTTRACKS) {
					TaskUtils.startTask(new SporttracksSaveTask(am, this, ctx));
				} else if (accountType == AccountModel.TYPE_STRAVA) {
					TaskUtils.startTask(new StravaSaveTask(am, this, ctx));
				} else if (accountType == AccountModel.TYPE_TRAININGPEAKS) {
					TaskUtils.startTask(new TrainingPeaksSaveTask(am, this, ctx));
				} else if (accountType == AccountModel.TYPE_TCX) {
					// A cached TCX activity replaces am and completes at once, without parsing.
					if (cachedTCXActivity != null) {
						am = cachedTCXActivity;
						onTaskComplete(null);
					} else {
						TaskUtils.startTask(new ParseTCXTask(am, ctx, extra, this));
					}
				}
			} else if (result == TRACK_LOADED) {
				listener.onTaskComplete(this);
			} else if (result == TRACK_ERROR) {
				if (ctx != null) {
					Toast.makeText(ctx, "Error loading activity, please try again.", Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	public Integer getResult() {
		return result;
	}

	public ActivityModel getActivity() {
		return am;
	}

	@Override
	public void onTaskProgress(AsyncTask task) {
		
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		// For TCX accounts the finished activity becomes the shared cache before the listener is
		// told.
		if (!isCancelled()) {
			if (accountType == AccountModel.TYPE_TCX) {
				cachedTCXActivity = am;
			}
			listener.onTaskComplete(this);
		}
	}
}
