/*
 * Hosts the forum browse stack. Once its view exists it adds the top-level ForumBrowseFragment for
 * its module to the frame, and nested screens from navigateForum replace it there. The initial
 * fragment is kept across view rebuilds. It is added only when no fragment with its tag exists, so
 * a rebuilt root does not stack a second copy. It is not on the back stack, so Back stops at it.
 * onResume registers this root with MainActivity through a FragmentCallback.
 */
package app.forum.conversation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.history.in.pics.R;

import app.callback.FragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Handler handler = new Handler();
            // Posted with no delay, the transaction runs after the current lifecycle pass.
            // moduleId is already set, because onCreateView runs before onActivityCreated.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted task may run after this fragment has been removed, and then it
                    // must not touch the child manager.
                    if (!isAdded()) {
                        return;
                    }

                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        // Show forum browse
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // A retained instance keeps its loaded adapter, so a rebuilt view rebinds
                        // it without reloading.
                        fragment.setRetainInstance(true);
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must hold ModuleId. The posted task passes it on to the browse fragment.
        moduleId = args.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setTopFragmentCallback(new FragmentCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
