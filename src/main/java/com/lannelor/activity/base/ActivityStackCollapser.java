/*
 * Finishes activities one at a time until one matches a target, with a single shared instance
 * holding the pending target, completion callback and result data between activities. collapseTo
 * builds a criterion from either a target class or a supplied criterion. If the current activity
 * already matches, it returns at once; otherwise it stores the state, sets any result on the
 * current activity and finishes it. collapsingToActivity is the check for each activity that comes
 * forward afterwards: it reports true while that activity should keep finishing, and at the target
 * it runs the callback, hands over result data and clears the state. The login activity is not
 * finished; reaching it before the target falls back to opening quotes in the root container.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import utils.ICriteria;
import utils.S;

public class ActivityStackCollapser {

    @Nullable
    public ICollapseToFinishedCallback m_collapsingToActivityDoneTask;
    @Nullable
    public CollapseResultData m_resultData;
    /**
     * Non-null exactly while a collapse is pending; isCollapsing and collapsingToActivity use it
     * as the pending flag.
     */
    public ICriteria m_targetCriteria;

    /**
     * Targets any activity that NavigationBase.isNavigationRoot accepts, with no class and no
     * result data.
     */
    public void collapseToNavRoot(Activity activity, ICollapseToFinishedCallback collapseToActivityDoneTask){
        collapseTo(activity,null,collapseToActivityDoneTask,null,new ICriteria() {
            @Override
            public boolean accept(Object o) {
                return NavigationBase.isNavigationRoot(o);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    public void collapseTo(Activity ctx, Class collapseToActivityClass){
        collapseTo(ctx,collapseToActivityClass,null,null);
    }

    public void collapseTo(Activity ctx, Class collapseToActivityClass,@Nullable ICollapseToFinishedCallback collapseToActivityDoneTask){
        collapseTo(ctx,collapseToActivityClass,collapseToActivityDoneTask,null);
    }

    public void collapseTo(Activity ctx, Class collapseToActivityClass,@Nullable ICollapseToFinishedCallback collapseToActivityDoneTask,CollapseResultData resultData){
        collapseTo(ctx,collapseToActivityClass,collapseToActivityDoneTask,resultData,null);
    }

    public void collapseTo(Activity ctx, ICriteria targetCriteria,@Nullable ICollapseToFinishedCallback collapseToActivityDoneTask){
        collapseTo(ctx,null,collapseToActivityDoneTask,null,targetCriteria);
    }


    /**
     * A non-null class takes precedence and matches the exact runtime class, so subclasses do not
     * match. When the class is null, targetCriteria must be non-null or accept throws.
     */
    public final void collapseTo(Activity ctx, Class collapseToActivityClass,@Nullable ICollapseToFinishedCallback collapseToActivityDoneTask,@Nullable CollapseResultData resultData,ICriteria targetCriteria){
        // Any earlier pending collapse is dropped before the new one is set up.
        clearCollapseData();
        ICriteria targetActivityCriteria = new ICriteria() {
            @Override
            public boolean accept(Object o) {
                Class currentActivityClass = o.getClass();
                if(collapseToActivityClass!=null){
                    return currentActivityClass.equals(collapseToActivityClass);
                }else{
                    return targetCriteria.accept(o);
                }

            }
            
            @Override
            public String toString() {
                return "CollapseToActivity:"+collapseToActivityClass+" targetCriteria:"+targetCriteria;
            }
        };
        S.log(targetActivityCriteria.toString(),true);
        // Already at the target: only the callback runs, nothing is stored and nothing is
        // finished.
        if (targetActivityCriteria.accept(ctx)) {
            S.log(targetActivityCriteria+" click ignored due to already collapsed",true);
            if (collapseToActivityDoneTask != null) {
                notifyCollapseDone(collapseToActivityDoneTask, ctx);
            }
            return;
        }
        this.m_collapsingToActivityDoneTask = collapseToActivityDoneTask;
        this.m_resultData = resultData;
        m_targetCriteria=targetActivityCriteria;
        // The result is set only on the first activity finished here, before its finish call.
        if (resultData != null) {
            ctx.setResult(m_resultData.resultCode(), m_resultData.data());
        }
        // The login activity is not finished, yet the stored state remains, so the collapse stays
        // pending.
        if (isSameActivity(ctx, LoginSubscription.loginActivityClass())) {
            S.err("Attempt to collapse Login Activity!!!");
        }else
            ctx.finish();
    }

    public final void notifyCollapseDone(@NonNull ICollapseToFinishedCallback collapseToActivityDoneTask, Activity ctx) {
        // Whether the target is final is decided by the callback, independently of the criterion;
        // when it is not final, a BaseActivity is told to ignore its next subscribe request.
        boolean finalTaget = collapseToActivityDoneTask.isFinalTaget(ctx);
        collapseToActivityDoneTask.onCollapseDone(ctx, finalTaget);
        checkIgnoreSubscribeRequest(ctx, finalTaget);
    }
    
    public static void checkIgnoreSubscribeRequest(Activity activity, boolean finalTargetReached) {
        if (!finalTargetReached && (activity instanceof BaseActivity)) {
            S.log("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity) activity).ignoreSubscribeRequest();
        }
    }
    
    public static boolean isSameActivity(Activity ctx, Class clazz) {
        return isSameActivity(ctx, clazz == null? null : clazz.getName());
    }

    public static boolean isSameActivity(Activity ctx, String targetClassFQN) {
        // Compares fully qualified class names, and a null activity always gives false.
        return ctx != null && BaseUtils.equals(ctx.getClass().getName(), targetClassFQN);
    }

    public static Intent collapseToQuotesIntent(Activity ctx) {
        Intent i = new Intent(ctx, RootContainerActivity.class);
        i.putExtra("com.lannelor.root.fragment", SharedFactory.getClassProvider().getQuotesFragment());
        return i;
    }

    /**
     * Returns true when ctx is not the target and should finish itself to continue the collapse. A
     * BaseActivity in its saved instance state is treated as not collapsing, so this returns false
     * and leaves the stored state for a later check. The target counts as reached when either the
     * stored criterion accepts ctx or the callback calls ctx final.
     */
    public boolean collapsingToActivity(Activity ctx){
        boolean isCollapsing=m_targetCriteria!=null;
        boolean collapsed=false;
        if (isCollapsing && ctx instanceof BaseActivity && ((BaseActivity)ctx).states().saveInstanceState()) {
            S.log("activity in saved state - ignore collapsing checks " + ctx, true);
            isCollapsing = false;
        }
        boolean collapseToActivityReached=isCollapsing &&m_targetCriteria.accept(ctx);
        boolean collapseToDoneCallbackIsFinalTarget=m_collapsingToActivityDoneTask!=null&&m_collapsingToActivityDoneTask.isFinalTaget(ctx);
        boolean finalTargetReached = isCollapsing && (collapseToActivityReached || collapseToDoneCallbackIsFinalTarget);
        // Reaching login before the target abandons the collapse: state is cleared, quotes open in
        // the root container, and this returns false.
        if (isCollapsing && !finalTargetReached 
                && BaseUtils.equals(LoginSubscription.loginActivityClass(), ctx.getClass())) {

            S.err("Attempt to collapse Login Activity!!!"
                    +" collapseTo:"+m_targetCriteria
                    +" onDone:"+m_collapsingToActivityDoneTask
                    +" data:"+m_resultData
                    +"\nFalling back to watchlist");
            clearCollapseData();
            Intent i = collapseToQuotesIntent(ctx);
            i.putExtra("open_in_root", true); 
            ctx.startActivity(i);
            isCollapsing = false;
        }
        if (isCollapsing && finalTargetReached) {
            // With result data and a BaseActivity not yet past create, both the callback and the
            // result hand-over are deferred and the state kept. For example, with data present and
            // created() false, nothing is notified, false is returned and a later call completes
            // the collapse.
            boolean keepData = m_resultData != null && (ctx instanceof BaseActivity) && !((BaseActivity)ctx).states().created();
            if (m_collapsingToActivityDoneTask != null && !keepData) {
                notifyCollapseDone(m_collapsingToActivityDoneTask, ctx);
            }
            if( m_resultData != null ) {
                if ((ctx instanceof BaseActivity) && !((BaseActivity)ctx).states().created()) {
                    S.log("activity not yet passed create state - leave collapse data: " + ctx, true);
                }
                else {
                    // For a host that is not a BaseActivity, the result data is logged as failed
                    // and then dropped with the rest of the state.
                    if (ctx instanceof BaseActivity)
                        ((BaseActivity)ctx).passActivityResult(m_resultData);
                    else
                        S.err("Failed to pass result data to non base activity:" + ctx);
                    clearCollapseData();
                }
            }else{
                clearCollapseData();
            }
        } 
        if(isCollapsing&& !finalTargetReached){
            collapsed=true;
        }
        return collapsed;
    }

    public final void clearCollapseData() {
        m_collapsingToActivityDoneTask=null;
        m_resultData=null;
        m_targetCriteria=null;
    }




    public boolean isCollapsing() {
        return m_targetCriteria!=null;
    }

    /**
     * Activities share the pending collapse through this one static instance.
     */
    public static ActivityStackCollapser instance() {
        return s_instance;
    }

    public static ActivityStackCollapser s_instance = new ActivityStackCollapser();

    /**
     * Result code and data are applied by collapseTo through setResult; the request code is
     * carried along for passActivityResult.
     */
    public static class CollapseResultData{
        public final Intent m_data;
        public final int m_resultCode;
        public final int m_requestCode;

        public CollapseResultData(Intent data, int requestCode,int resultCode) {
            m_data = data;
            m_resultCode=resultCode;
            m_requestCode=requestCode;

        }

        public Intent data(){
            return m_data;
        }

        public int requestCode(){
            return m_requestCode;
        }
        public int resultCode(){
            return m_resultCode;
        }
    }
}
