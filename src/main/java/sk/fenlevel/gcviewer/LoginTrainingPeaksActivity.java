/*
 * Signs a user into TrainingPeaks with a typed username and password and stores the account.
 * onLogin locks the form and starts TPLoginTask, whose background login returns a person id. Back
 * on the main thread, that id leads to onLoginComplete or, when it is null, to onLoginError.
 * onLoginComplete saves the id in the account's extra field, updating stored TrainingPeaks
 * accounts with the same name or adding a new one that starts an activity download. It then either
 * returns the account id to a caller waiting for a result or opens the activities list.
 */
package sk.fenlevel.gcviewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import java.util.ArrayList;
import java.util.Locale;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.services.BaseTrainingPeaksService;
import sk.fenlevel.gcviewer.services.TrainingPeaksActivitiesListService;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class LoginTrainingPeaksActivity extends AppCompatActivity {
    EditText username_et;
    EditText password_et;
    TextView error_tv;
    Button   login_btn;

    private String username;
    private String password;

    private PrefsModel prefs;

    private String defaultUsername = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_training_peaks);
        username_et = (EditText) findViewById(R.id.username_et);
        password_et = (EditText) findViewById(R.id.password_et);
        error_tv = (TextView) findViewById(R.id.error_tv);
        login_btn = (Button) findViewById(R.id.login_btn);

        // Preset so that leaving without a successful login reports a canceled result to a caller
        // that started the screen for a result.
        setResult(RESULT_CANCELED);

        prefs = (PrefsModel) getIntent().getExtras().getSerializable("prefs");

    }

    @Override
    protected void onResume(){
        // When defaultUsername is set, the username is shown and locked on each resume.
        if(defaultUsername != null){
            username_et.setText(defaultUsername);
            username_et.setEnabled(false);
        }
        super.onResume();
    }

    public void onLogin(View v){
        setSupportProgressBarIndeterminateVisibility(true);
        login_btn.setEnabled(false);
        error_tv.setText("");

        // The trimmed values are kept in fields because the background task and onLoginComplete
        // both read them later.
        username = username_et.getText().toString().trim();
        password = password_et.getText().toString().trim();

        username_et.setEnabled(false);
        password_et.setEnabled(false);

        // The login runs off the main thread in TPLoginTask; the form stays disabled until one of
        // the two outcome methods runs.
        TaskUtils.startTask(new TPLoginTask());
    }

    /**
     * A prefilled username stays locked; no analytics event is sent for a failed login here.
     */
    protected void onLoginError(){
        setSupportProgressBarIndeterminateVisibility(false);

        if(defaultUsername == null){
            username_et.setEnabled(true);
        }
        password_et.setEnabled(true);
        login_btn.setEnabled(true);
        error_tv.setText(R.string.error_couldntLogin);
    }

    /**
     * trConnectionSource receives the person id returned by the login and is stored in the
     * account's extra field.
     */
    protected void onLoginComplete(String trConnectionSource){
        setSupportProgressBarIndeterminateVisibility(false);

        DB database = DB.initialize(getApplicationContext());
        ArrayList<AccountModel> accounts = database.getAccounts();
        long id = -1;
        boolean alreadyExists = false;
        // There is no break, so every TrainingPeaks account with this name gets the new password
        // and extra, and id ends up as the last match.
        for(int i = 0; i < accounts.size(); i++){
            AccountModel am = accounts.get(i);
            if(am.name.equals(username) && am.type == AccountModel.TYPE_TRAININGPEAKS){
                alreadyExists = true;
                id = am.id;
                am.password = password;
                am.extra = trConnectionSource;
                DB.getWritable().update(DB.TABLE_ACCOUNTS, am.toDB(), DB.KEY_ACCOUNT_ID + " = ?", new String[]{Long.toString(id)});
            }
        }

        if(!alreadyExists){
            // The success event and the non-metric switch for a locale whose country is "USA"
            // happen only for a newly added account.
            Answers.getInstance().logLogin(new LoginEvent().putMethod("trainingpeaks").putSuccess(true));
            Locale current = getResources().getConfiguration().locale;
            if(current.getISO3Country().equals("USA")){
                prefs.metric = false;
                prefs.updateMetric(getApplicationContext());
            }

            AccountModel am = new AccountModel();
            am.name = username;
            am.password = password;
            am.type = AccountModel.TYPE_TRAININGPEAKS;
            am.extra = trConnectionSource;
            id = database.addAccount(am);

            // Only a new account starts the activities download, with type 0 and the new row id.
            Intent loadActivitiesIntent = new Intent(this, TrainingPeaksActivitiesListService.class);
            loadActivitiesIntent.putExtra("type", 0);
            loadActivitiesIntent.putExtra("accountId", id);
            startService(loadActivitiesIntent);
        }

        // A "requestCode" extra marks a caller waiting for a result, which receives the id as
        // "_id"; otherwise the activities list opens.
        if(getIntent().getExtras().containsKey("requestCode")){
            Intent i = new Intent();
            i.putExtra("_id", id);
            setResult(RESULT_OK, i);
        }else{
            Intent intent = new Intent(this, ActivitiesActivity.class);
            intent.putExtra("prefs", prefs);
            intent.putExtra("type", AccountModel.TYPE_TRAININGPEAKS);
            intent.putExtra("accountId", id);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The login runs on a background thread and keeps its result in personId, which onPostExecute
     * reads on the main thread.
     */
    private class TPLoginTask extends AsyncTask<Void, Void, Void> {
        private String personId;

        @Override
        protected Void doInBackground(Void... params) {
            BaseTrainingPeaksService btps = new BaseTrainingPeaksService();
            personId = btps.login(username, password, LoginTrainingPeaksActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null person id is the failure signal from the login call.
            if(personId != null){
                onLoginComplete(personId);
            }else{
                onLoginError();
            }
            super.onPostExecute(result);
        }
    }
}
