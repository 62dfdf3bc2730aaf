/*
 * Base for sharing-invitation screens nested inside a SharingFragment: it runs one
 * subclass-defined request on an AsyncTask and routes the outcome back through abstract hooks. The
 * task calls onBackgroundTaskStart on the UI thread and onDoInBackground on a worker thread. Then,
 * only if the fragment is still added, it calls onBackgroundTaskCompleted followed by either
 * handleStratusError or onBackgroundTaskSucceeded. One error dialog is kept per fragment, and its
 * dismissal is forwarded to onErrorDialogDismissed. From onResume until onDestroy the fragment is
 * HomeActivity's back-press listener, and both back and the up-navigation text pop the parent's
 * child back stack.
 */
package com.solvobex.nimbus.sharing;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;

import app.dialog.StratusErrorDialog;

public abstract class InvitationBaseFragment extends NimbusBaseFragment implements 
DialogInterface.OnDismissListener,
HomeActivity.OnBackPressedListener
{
    /**
     * Bundle key carrying the caught StratusException from doInBackground to onPostExecute; its
     * presence is what marks a run as failed.
     */
    private static final String STRATUS_EXCEPTION_KEY = "Stratus_Exception";
    
    /**
     * Last error dialog handed out; it is reused while still showing, so repeated errors don't
     * stack dialogs.
     */
    private StratusErrorDialog mStratusErrorDialog;
    /**
     * Parent fragment captured in onViewCreated; it is null before then or when there is no
     * parent, and callers here check it for null.
     */
    SharingFragment mSharingFragment;
    
    /**
     * If a dialog is already on screen, returns that one and ignores errorCode. Otherwise it
     * cancels any stale instance and builds a fresh dialog for errorCode, with this fragment as
     * dismiss listener. A caller that sets its own dismiss listener cuts the link to
     * onErrorDialogDismissed.
     */
    StratusErrorDialog getNewStratusErrorDialog(StratusErrorCode errorCode)
    {
        if (mStratusErrorDialog == null || !mStratusErrorDialog.isShowing())
        {
            if (mStratusErrorDialog != null)
            {
                mStratusErrorDialog.cancel();
            }
            
            mStratusErrorDialog = new StratusErrorDialog(getActivity(), errorCode);
            mStratusErrorDialog.setOnDismissListener(this);
        }
        return mStratusErrorDialog;
    }

    /**
     * Replaces the activity's action bar content with a custom back-navigation view labelled with
     * the sharing string. Title, icon and up indicator are turned off or made transparent, so only
     * the custom view shows. Requires the host to be an AppCompatActivity with a support action
     * bar.
     */
    void initializeActionBar()
    {
    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));        
        actionBar.setHomeAsUpIndicator(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_back_nav);

        // Looked up only after setCustomView has put the custom layout in the action bar.
        TextView txtUpNavigation = (TextView) getView(R.id.txt_up_navigation);
        txtUpNavigation.setText(R.string.sharing);
        txtUpNavigation.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view)
            {
                navigateBackToSharing();
            }
        });
    }
    
    /**
     * Pops one entry off the parent SharingFragment's child back stack; it does nothing before
     * onViewCreated has set the parent.
     */
    void navigateBackToSharing()
    {
        if (mSharingFragment != null)
        {
            mSharingFragment.getChildFragmentManager().popBackStack();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        if (mSharingFragment != null)
        {
        	mSharingFragment.getChildFragmentManager().popBackStack();
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the static back-press hook so HomeActivity stops calling into this fragment once
        // it is destroyed.
        HomeActivity.setOnBackPressedListener(null);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        onErrorDialogDismissed();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Registered on each resume so back presses reach the fragment on screen; the static slot
        // is cleared again in onDestroy.
        HomeActivity.setOnBackPressedListener(this);
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        
        // A clickable root consumes taps, so touches don't fall through to views beneath it in the
        // parent container.
        view.setClickable(true);
        // The cast requires this fragment to be a child of a SharingFragment: any other parent
        // throws ClassCastException, and a top-level fragment yields null.
        mSharingFragment = (SharingFragment) getParentFragment();
    }
    
    /**
     * Each call creates and executes a fresh task; subclasses guard against starting a second run
     * themselves.
     */
    void runBackgroundTask()
    {
        new SharingRequestTask().execute();
    }
    
    /**
     * Shows whatever getNewStratusErrorDialog returns; if a dialog was already showing, that same
     * dialog keeps its original error.
     */
    void showStratusErrorDialog (StratusErrorCode errorCode)
    {
        mStratusErrorDialog =  getNewStratusErrorDialog(errorCode);
        mStratusErrorDialog.show();
    }
    
    /**
     * Hook order is start, then onDoInBackground on the worker thread, then completed, then
     * exactly one of handleStratusError or succeeded. The last three are skipped if the fragment
     * is detached. onErrorDialogDismissed follows dismissal of the shared error dialog.
     */
    protected abstract void handleStratusError(StratusException stratusException, StratusErrorCode errorCode);
    protected abstract void onBackgroundTaskCompleted();
    protected abstract void onBackgroundTaskStart();
    protected abstract void onBackgroundTaskSucceeded();
    protected abstract void onDoInBackground() throws StratusException;
    protected abstract void onErrorDialogDismissed();
    
    /**
     * On success the result Bundle is null; it is only built when onDoInBackground throws a
     * StratusException.
     */
    private class SharingRequestTask extends AsyncTask<Void, Void, Bundle>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            onBackgroundTaskStart();
        }

        @Override
        protected Bundle doInBackground(Void... params)
        {
            Bundle bundle = null;
            
            try
            {       
                onDoInBackground();
                
            }
            catch (StratusException exception)
            {
                NimbusLog.log("Nimbus", "Stratus Error for Sharing request: " + exception.getStratusErrorCode().name());
                // Packs the exception and its code so onPostExecute, on the UI thread, can tell
                // failure from success.
                bundle = new Bundle();
                bundle.putSerializable(STRATUS_EXCEPTION_KEY, exception);
                bundle.putSerializable("error", exception.getStratusErrorCode());
            }
            
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle)
        {
            super.onPostExecute(bundle);
            
            // Skips every hook when the fragment was detached during the request, since the hooks
            // touch views and resources.
            if (isAdded())
            {
                
                onBackgroundTaskCompleted();
                
                if (bundle != null && bundle.containsKey(STRATUS_EXCEPTION_KEY))
                {
                    StratusException exception =
                            (StratusException) bundle.get(STRATUS_EXCEPTION_KEY);
                    
                    StratusErrorCode errorCode = (StratusErrorCode)bundle.get("error");
                    
                    // Falls back to NONE when no code was stored, so subclass handlers that switch
                    // on the code get a non-null value.
                    if (errorCode == null)
                    {
                        errorCode = StratusErrorCode.NONE;
                    }
    
                    handleStratusError(exception, errorCode);
                }
                else
                {
                    onBackgroundTaskSucceeded();                
                }
            }
        }    
    }    
}
