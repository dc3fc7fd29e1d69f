/*
 * Connects native game code to Google Play Games services for sign-in, leaderboards, achievements,
 * two-player real-time rooms and cloud saves. Native code sends JSON commands into
 * mxPlayGameMessage, which turns each one into a Handler message so the action runs later on the
 * handler's looper thread. Results, room events and received messages go back to native code as
 * JSON strings through NativeMethods.NativeMxPlayGameMessageEnd, many of them wrapped by setData.
 * Room callbacks fill the shared room id, participant list and own ids, and the messaging methods
 * read them. Cloud save and load run only after a successful sign-in has cleared m_bDisconnected,
 * and snapshot conflicts loop back through onActivityResult with synthetic intents.
 */
package com.evvolia.mahjongking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.gson.Gson;
import com.evvolia.util.JniMethods;
import com.evvolia.util.NativeMethods;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for room updates, room status, real-time messages and
 * invitations, so each Games room or join call made here reports back into this same object's
 * callbacks.
 */
public class MxPlayGameMultiListener implements
    RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener, OnInvitationReceivedListener, GoogleApiClient.ConnectionCallbacks
{
    private static final int RC_SIGN_IN = 0;
    
    // Request code used when selecting a snapshot.
    private static final int RC_SELECT_SNAPSHOT = 9003;
    
    /**
     * Not used to start an activity: processSnapshotOpenResult and resolveSnapshotConflict pass it
     * straight into onActivityResult, so a conflict found while saving ends in saveSnapshot again.
     */
    private static final int RC_SAVE_SNAPSHOT = 9004;
    
    /**
     * Same routing as RC_SAVE_SNAPSHOT, but a resolved conflict ends in loadFromSnapshot instead
     * of saveSnapshot.
     */
    private static final int RC_LOAD_SNAPSHOT = 9005;
    
    /**
     * onActivityResult checks the intent extras for this code but not responseCode, so a picked
     * snapshot is loaded and a request for a new one starts a save.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;
    
    /**
     * Unique snapshot name used whenever no metadata is given; loadFromSnapshot and saveSnapshot
     * open it with the create flag set, so a missing save is created rather than reported. A
     * list-saved-games result can replace it.
     */
    private String currentSaveName = "mxsaveSnap";
    
    // Room ID where the currently active game is taking place; null if we're
    // not playing.
    String mRoomId = null;
 
     /**
      * Filled from the room in onConnectedToRoom and onRoomConnected; broadcastMessage and
      * sendToMessage iterate it to pick their recipients.
      */
     ArrayList<Participant> mParticipants = null;
     /**
      * Own participant id in the current room, found through the signed-in player id; the send
      * loops compare against it to skip sending to ourselves.
      */
     String mMyId = null;
     /**
      * Own player id, participant display name and player display name, read from our participant
      * entry in onConnectedToRoom and sent to native code and to the opponent.
      */
     String mMyPlayerId = null;
     String mMyDisplayName = null;
     String mMyPlayerName = null;
     /**
      * Set when an invitation arrives, cleared if the player declines in the dialog, and read once
      * by the MSG_GAMEINVITEOK handler case, which accepts it and then clears it.
      */
     String mIncomingInvitationId = null;
     
     // Tracks whether we have already loaded a state from the Saved Game metadata.
     boolean mAlreadyLoadedState = false;
    
    /**
     * Owning activity; it supplies the API client, sign-in state, strings, the window and
     * startActivityForResult, and it must forward its results to onActivityResult here.
     */
    public BaseGameActivity activity;

    public static final String TAG = "MxPlayGameMultiListener";
    
    // Request code used when showing the leaderboard and achievement screens.
    static final int RC_UNUSED = 5001;
    
    // Request code we use when invoking the game selection UI.
    static final int RC_SELECT_PLAYERS = 10000;
    
    // Request code we use when invoking the game selection invitation.
    static final int RC_INVITATION_INBOX = 10001;
    
    // Request code we use when invoking the game waiting room.
    static final int RC_WAITING_ROOM = 10002;

    private static final int OUR_STATE_KEY = 0;

    /**
     * Keeps only the most recent warning dialog from showWarning; an earlier one is just
     * overwritten and stays on screen until the player taps OK.
     */
    private AlertDialog mAlertDialog;

    private boolean mIntentInProgress;

    /**
     * The single progress dialog shared by showSpinner and dismissSpinner; showSpinner replaces
     * it, and dismissSpinner leaves the reference in place after dismissing.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Variant number set on quick-game and invitation-accept room configs; auto-matching pairs
     * only players whose configs share the same variant.
     */
    public static final int VAR_GAMEID = 1189;
    
    /**
     * Keys of the JSON exchanged with native code: mxPlayGameMessage reads "command", "value",
     * "subvalue" and "ret_msg" from incoming text, and outgoing replies carry "command",
     * "ret_code" and usually "ret_msg".
     */
    public static final String PLAYGAME_KEY_COMMAND = "command";
    public static final String PLAYGAME_KEY_DATA = "value";
    public static final String PLAYGAME_KEY_SUB_DATA = "subvalue";
    public static final String PLAYGAME_KEY_RETURN = "ret_code";
    public static final String PLAYGAME_KEY_MESSAGE = "ret_msg";
    /**
     * Values for "ret_code": "0" for success, "1" only for a failed sign-in, and "50001" for
     * unparsable input and for onError reports.
     */
    public static final String PLAYGAME_VALUE_RETURN_SUCCESS = "0";
    public static final String PLAYGAME_VALUE_RETURN_FAIL = "1";
    public static final String PLAYGAME_VALUE_RETURN_ERROR = "50001";
    
    /**
     * Incoming command names that mxPlayGameMessage maps to handler messages; a command matching
     * none of them is ignored and still gets an empty JSON object back.
     */
    public static final String PLAYGAME_VALUE_COMMAND_GOO_LOGIN = "googlelogin";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_LOGOUT = "googlelogout";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_LEADERBOARD = "googleleaderboard";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_STAR_POINT = "changeleaderboard_singlestar";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_MULTI_WIN_POINT = "changeleaderboard_multiwin";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_ACHIVEMENT = "googleachivement";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_UNLOCKACHIVEMENT = "unlockachivement";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITE = "googleinvite";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITE_VIEW = "googleinviteview";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITEED = "googleinviteed";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITEED_PROCOK = "googleinviteedok";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED = "gcminviteed";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED_PROCOK = "gcminviteedok";
    /**
     * "gamestart" maps to MSG_GAMESCENESTART, which closes the spinner, while "startmatch" maps to
     * MSG_GAMESTART, which starts a quick auto-matched game.
     */
    public static final String PLAYGAME_VALUE_COMMAND_GOO_GAMESTART = "gamestart";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_STARTMATCH = "startmatch";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_LEAVEMATCH = "leavematch";
    
    /**
     * Command names this class sends back: "onsetdata" wraps every setData payload, "onmessage"
     * carries opponent messages and "onerror" carries errors.
     */
    public static final String PLAYGAME_VALUE_COMMAND_GOO_SETDATA = "onsetdata";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_ONMESSAGE = "onmessage";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_ONERROR = "onerror";
    
    /**
     * The two broadcast commands differ only in delivery mode; "sendmessageto" also needs "pid"
     * and a boolean "udp", with true choosing unreliable delivery.
     */
    public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE_UNRELIABLE = "sendmessage_unreliable";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE = "sendmessage";
    public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGETO = "sendmessageto";

    /**
     * Carries new save data from native code; the handler stores it in m_saveData and uploads it
     * when signed in.
     */
    public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGEJAVADATA = "changejavadata";
    
    /**
     * "sendmydata" is the command of the JSON that onRoomConnected broadcasts to the opponent with
     * our names and ids.
     */
    public static final String PLAYGAME_GAMEMSG_KEY_MYDATA = "sendmydata";
    public static final String PLAYGAME_GAMEMSG_KEY_SAVEDATA = "sendsavedata";
    public static final String PLAYGAME_GAMEMSG_VALUE = "value";

    /**
     * Value of "setdatacom" inside setData payloads, telling native code what happened: our info
     * ("setmy"), opponent info ("setopp"), disconnect, opponent left, our own leave finished, or
     * loaded save data ("checksavedata").
     */
    public static final String PLAYGAME_SETDATA_COMMAND = "setdatacom";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_MYOUTEND = "myoutend";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETMY = "setmy";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETOPP = "setopp";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_DISCONNECTROOM = "disconroom";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_OPPOUT = "oppout";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETSAVEDATA = "setsavedata";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_CHECKSAVEDATA = "checksavedata";
    public static final String PLAYGAME_SETDATA_COMMAND_VALUE_GAMESTART = "gamestart";
    
    /**
     * Field keys of "setmy" and "sendmydata": "realname" holds the participant display name,
     * "name" the player display name, "id" the player id and "parid" the participant id; "setopp"
     * carries only "name".
     */
    public static final String PLAYGAME_SETDATA_SETOPP_KEY_ID = "id";
    public static final String PLAYGAME_SETDATA_SETOPP_KEY_REALNAME = "realname";
    public static final String PLAYGAME_SETDATA_SETOPP_KEY_NAME = "name";
    public static final String PLAYGAME_SETDATA_SETOPP_KEY_PARTI_ID = "parid";
    public static final String PLAYGAME_SETDATA_SETOPP_KEY_VALUE = "value";
    
    /**
     * Current save contents; replaced by native updates in changeSaveData and by cloud loads,
     * serialized with Gson for checkSaveData and written to snapshots through toBytes.
     */
    public SaveData m_saveData = null;
    /**
     * Last known step counts of the incremental achievements, seeded by
     * mLoadAchievementsResultCallback after sign-in, so an unlock request only sends the increase
     * over these counts.
     */
    public AchiveProgressServerData m_progressData = null;
    /**
     * True until sign-in succeeds and again after sign-in failure or sign-out; while true,
     * changeSaveData and every snapshot load, save, write and conflict step do nothing.
     */
    private boolean m_bDisconnected;
    
    /**
     * Refreshed from native code on every changeSaveData call, before the save starts.
     */
    public boolean b_cloudReset = false;
    
    /**
     * what codes of the handler messages; each is posted by mxPlayGameMessage for one command,
     * except MSG_GOOLOGOUT_BACK, which onActivityResult posts when a Games screen returns the
     * reconnect response.
     */
    public final int MSG_GOOLOGIN = 1101;
    public final int MSG_GOOLOGOUT = 1102;
    public final int MSG_GOOLOGOUT_BACK = 1103;
    public final int MSG_GAMESTART = 1301;
    public final int MSG_SENDTOMESSAGE = 1401;
    public final int MSG_SENDBROADMESSAGE = 1402;
    public final int MSG_SENDBROADMESSAGE_UNRELIABLE = 1403;
    public final int MSG_GAMESCENESTART = 1410;
    public final int MSG_PING = 1499;
    public final int MSG_GAMEEND = 1501;
    public final int MSG_CHANGEJAVADATA = 1580;
    public final int MSG_LEADERBOARD = 1610;
    public final int MSG_LEADERBOARD_SINGLE_STAR = 1612;
    public final int MSG_LEADERBOARD_MULTI_WIN = 1613;
    public final int MSG_ACHIEVEMENT = 1710;
    public final int MSG_ACHIEVEMENT_UNLOCK = 1711;
    public final int MSG_INVITE = 1810;
    public final int MSG_INVITE_VIEW = 1820;
    public final int MSG_LOGININVITEOK = 1910;
    public final int MSG_GAMEINVITEOK = 1920;
    
    public int payid = 0;
 
    /**
     * Runs after the forced achievement load started in onSignInSucceeded, copying server step
     * counts into m_progressData so later increments only add the difference.
     */
    ResultCallback<Achievements.LoadAchievementsResult> mLoadAchievementsResultCallback =
            new ResultCallback<Achievements.LoadAchievementsResult>()
    {
        @Override
        public void onResult( Achievements.LoadAchievementsResult result )
        {
            // Copy the current steps of the incremental achievements into the local progress data.
            AchievementBuffer achievementbuffer = result.getAchievements();
            for ( Achievement achievement : achievementbuffer )
            {
                // Only incremental achievements have step counts; standard ones are unlocked
                // outright in the handler and need no local tracking.
                if ( achievement.getType() == Achievement.TYPE_INCREMENTAL )
                {
                    if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement_1000_progress_stars ) ) )
                    {
                        m_progressData.single_star = achievement.getCurrentSteps();
                    }
                    else if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement_easy_pregress_complete ) ) )
                    {
                        m_progressData.single_esay_complete = achievement.getCurrentSteps();
                    }
                    else if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement_normal_pregress_complete ) ) )
                    {
                        m_progressData.single_normal_complete = achievement.getCurrentSteps();
                    }
                    else if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement_hard_pregress_complete ) ) )
                    {
                        m_progressData.single_hard_complete = achievement.getCurrentSteps();
                    }
                    else if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement_addmap_pregress_complete ) ) )
                    {
                        m_progressData.single_addmap_complete = achievement.getCurrentSteps();
                    }
                    else if ( achievement.getAchievementId().equals( activity.getString( R.string.achievement1000_progress_multiplayer_win ) ) )
                    {
                        m_progressData.multi_win = achievement.getCurrentSteps();
                    }
                }
            }
            // The buffer holds data that must be released once read; releasing it after the loop
            // frees that data.
            achievementbuffer.release();
        }
    };

    /**
     * Starts with empty save and progress data and marks the session disconnected, so no cloud
     * operation runs until onSignInSucceeded clears the flag.
     */
    public MxPlayGameMultiListener( BaseGameActivity pact )
    {
        activity = pact;
        m_saveData = new SaveData();
        m_progressData = new AchiveProgressServerData();
        
        m_bDisconnected = true;
    }
    
    /**
     * Returns at once: every recognised command is only queued on the handler, so the returned
     * JSON never says whether the action worked. It is "{}" for any parsed message, including
     * unknown commands, and holds ret_code "50001" only when the text is not JSON or lacks
     * "command".
     */
    public String mxPlayGameMessage( String message )
    {
        JSONObject retMessage = new JSONObject();
        
        try
        {
            JSONObject jsonMessage = new JSONObject( message );
            // A missing "command" throws JSONException here, which lands in the outer catch and
            // produces the error reply.
            String command = jsonMessage.getString( PLAYGAME_KEY_COMMAND );
            if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_LOGIN ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GOOLOGIN );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_LOGOUT ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GOOLOGOUT );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_LEADERBOARD ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_LEADERBOARD );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_STAR_POINT ) )
            {
                try
                {
                    // Example: {"command":"changeleaderboard_singlestar","value":42} puts 42 under
                    // "data", and the handler submits 42 as the single-star score. A missing or
                    // non-numeric "value" throws here, the inner catch swallows it, and nothing is
                    // queued.
                    int win = jsonMessage.getInt( PLAYGAME_KEY_DATA );
                    Message msg = Message.obtain( handler, MSG_LEADERBOARD_SINGLE_STAR );
                    Bundle bundle = new Bundle();
                    bundle.putInt( "data" , win );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_MULTI_WIN_POINT ) )
            {
                try
                {
                    int win = jsonMessage.getInt( PLAYGAME_KEY_DATA );
                    Message msg = Message.obtain( handler, MSG_LEADERBOARD_MULTI_WIN );
                    Bundle bundle = new Bundle();
                    bundle.putInt( "data" , win );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_ACHIVEMENT ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_ACHIEVEMENT );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_UNLOCKACHIVEMENT ) )
            {
                try
                {
                    // "value" names the achievement and "subvalue" is the target step total; both
                    // must be present or the inner catch drops the command silently.
                    String sendMsg = jsonMessage.getString( PLAYGAME_KEY_DATA );
                    int step = jsonMessage.getInt( PLAYGAME_KEY_SUB_DATA );
                    Message msg = Message.obtain( handler, MSG_ACHIEVEMENT_UNLOCK );
                    Bundle bundle = new Bundle();
                    bundle.putString( "kind" , sendMsg );
                    bundle.putInt( "step" , step );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_INVITE ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_INVITE );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_INVITE_VIEW ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_INVITE_VIEW );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED_PROCOK ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_LOGININVITEOK );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_INVITEED_PROCOK ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GAMEINVITEOK );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_STARTMATCH ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GAMESTART );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_LEAVEMATCH ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GAMEEND );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_GAMESTART ) )
            {
                try
                {
                    Message msg = Message.obtain( handler, MSG_GAMESCENESTART );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_CHANGEJAVADATA ) )
            {
                try
                {
                    String sendMsg = jsonMessage.getString( PLAYGAME_KEY_DATA );
                    Message msg = Message.obtain( handler, MSG_CHANGEJAVADATA );
                    Bundle bundle = new Bundle();
                    bundle.putString( "msg" , sendMsg );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE ) )
            {
                try
                {
                    // The text to send is read from "ret_msg", the same key replies use for
                    // message text, not from "value".
                    String sendMsg = jsonMessage.getString( PLAYGAME_KEY_MESSAGE );
                    Message msg = Message.obtain( handler, MSG_SENDBROADMESSAGE );
                    Bundle bundle = new Bundle();
                    bundle.putString( "msg" , sendMsg );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE_UNRELIABLE ) )
            {
                try
                {
                    String sendMsg = jsonMessage.getString( PLAYGAME_KEY_MESSAGE );
                    Message msg = Message.obtain( handler, MSG_SENDBROADMESSAGE_UNRELIABLE );
                    Bundle bundle = new Bundle();
                    bundle.putString( "msg" , sendMsg );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
            else if ( command.equals( PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGETO ) )
            {
                try
                {
                    String sendMsg = jsonMessage.getString( PLAYGAME_KEY_MESSAGE );
                    // All three fields are required; a missing "pid" or "udp" makes the whole send
                    // command vanish in the inner catch.
                    String sendPid = jsonMessage.getString( "pid" );
                    boolean budp = jsonMessage.getBoolean( "udp" );
                    Message msg = Message.obtain( handler, MSG_SENDTOMESSAGE );
                    Bundle bundle = new Bundle();
                    bundle.putString( "msg" , sendMsg );
                    bundle.putString( "pid" , sendPid );
                    bundle.putBoolean( "udp" , budp );
                    msg.setData( bundle );
                    handler.sendMessage( msg );
                }
                catch ( Exception e )
                {
                }
            }
        }
        catch ( JSONException e1 )
        {
            // Reached when the message is not JSON or has no "command"; the reply then carries
            // ret_code "50001".
            e1.printStackTrace();
            try
            {
                retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_ERROR );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
        
        // Either "{}" or the error object; the command's real outcome reaches native code later
        // through NativeMxPlayGameMessageEnd.
        return retMessage.toString();
    }
  
    /**
     * Wraps a room or save event as {"command":"onsetdata","ret_code":"0","ret_msg":data}; data is
     * usually a JSON string itself, so native code receives it escaped and must parse the
     * "ret_msg" value again.
     */
    public void setData( String data ) 
    {
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_SETDATA );
            retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
            retMessage.put( PLAYGAME_KEY_MESSAGE, data );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        
        // Every event path in this class ends in this native call, which carries the outcome of
        // the actions queued by mxPlayGameMessage.
        NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
    }
    
    public void onSignInFailed()
    {
        // Marking the session disconnected before reporting keeps the snapshot methods from
        // running against a client that did not sign in.
        m_bDisconnected = true;
        dismissSpinner();
        // Report the failed sign-in to native code.
        if ( JniMethods.checkNetSilent() == true )
        {
            JSONObject retMessage = new JSONObject();
            try
            {
                retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_LOGIN );
                retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_FAIL );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            
            NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
        }
        
    }
    
    /**
     * Clears the disconnected flag first so the snapshot load started at the end of this method
     * passes its own guard.
     */
    public void onSignInSucceeded()
    {
        m_bDisconnected = false;
        dismissSpinner();
        if ( JniMethods.checkNetSilent() == true )
        {
            // Registering only after sign-in means invitations arriving while signed in reach
            // onInvitationReceived and its accept dialog.
            Games.Invitations.registerInvitationListener( activity.getApiClient(), this );
            // The true argument forces a fresh load from the server instead of cached data, so
            // m_progressData starts from current step counts.
            Games.Achievements.load( activity.getApiClient(), true ).setResultCallback( mLoadAchievementsResultCallback );
            
            // An invitation id on the activity means the app was opened from an invitation; native
            // code is told first with "gcminviteed", and its "gcminviteedok" reply makes the
            // handler accept that invitation.
            if ( activity.getInvitationId() != null )
            {
                JSONObject retMessage = new JSONObject();
                try
                {
                    retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED );
                    retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
                
                NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
            }
            
            // The login success report goes after any invitation notice, so native code sees
            // "gcminviteed" and then "googlelogin".
            JSONObject retMessage = new JSONObject();
            try
            {
                retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_LOGIN );
                retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            
            NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
            
            // The cloud save is loaded only once per listener; after a successful load
            // mAlreadyLoadedState stays true, so later sign-ins skip the download.
            if ( !mAlreadyLoadedState )
            {
                // load the saved game from the cloud
                loadFromSnapshot( null );
            }
        }
    }
    
    /**
     * Reports logout success in every case, including when the network check failed and no real
     * sign-out call was made.
     */
    public void onSignOut()
    {
        m_bDisconnected = true;
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_LOGOUT );
            retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
    }

    /**
     * errorCode is not put into the reply; callers that want the status code embed it in the
     * message text, for example "[4005]" appended to a room error string.
     */
    public void onError( int errorCode, String message )
    {
        dismissSpinner();
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_ONERROR );
            retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_ERROR );
            retMessage.put( PLAYGAME_KEY_MESSAGE, message );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
    }
    
    /**
     * Handles Games screens started here and also the synthetic intents built by
     * processSnapshotOpenResult and resolveSnapshotConflict. The switch handles the room and Games
     * screens, and the network-guarded block after it handles snapshot requests.
     */
    public void onActivityResult( int requestCode, int responseCode, Intent intent )
    {
        switch ( requestCode )
        {
            // Shared by the leaderboard and achievement screens; only the reconnect response needs
            // action, which posts a logout that also disconnects the helper.
            case RC_UNUSED:
                dismissSpinner();
                // 10001: the games client needs to reconnect
                if ( responseCode == 10001 )
                {
                    try
                    {
                        Message msg = Message.obtain( handler, MSG_GOOLOGOUT_BACK );
                        handler.sendMessage( msg );
                    }
                    catch ( Exception e )
                    {
                    }
                    m_bDisconnected = true;
                }
            break;
            
            case RC_INVITATION_INBOX:
                dismissSpinner();
                // Same three-way handling as the player picker below: accept on success, force
                // logout on the reconnect response, and do nothing for a plain cancel apart from
                // closing the spinner.
                if ( responseCode == BaseGameActivity.RESULT_OK )
                {
                    handleInvitationInboxResult( responseCode, intent );
                }
                else if ( responseCode == 10001 )
                {
                    try
                    {
                        Message msg = Message.obtain( handler, MSG_GOOLOGOUT_BACK );
                        handler.sendMessage( msg );
                    }
                    catch ( Exception e )
                    {
                    }
                    m_bDisconnected = true;
                }
                
            break;
                // we got the result from the "select players" UI -- ready to create the room
            case RC_SELECT_PLAYERS:
                dismissSpinner();
                if ( responseCode == BaseGameActivity.RESULT_OK )
                {
                    // receiver the result
                    handleSelectPlayersResult( responseCode, intent );
                }
                else if ( responseCode == 10001 )
                {
                    try
                    {
                        Message msg = Message.obtain( handler, MSG_GOOLOGOUT_BACK );
                        handler.sendMessage( msg );
                    }
                    catch ( Exception e )
                    {
                    }
                    m_bDisconnected = true;
                }
            break;

            case RC_WAITING_ROOM:
                dismissSpinner();
                // The room is left and native code gets an onerror report for both the leave and
                // cancel results, each with its own text; any other result is ignored.
                if ( responseCode == BaseGameActivity.RESULT_OK )
                {
                    // ready to start playing
                    waitGameStart();
                }
                else if ( responseCode == 10005 )
                {
                    // The player left the room from the waiting room.
                    leaveRoom();
                    onError( responseCode, activity.getString( R.string.goo_wait_out ) );
                }
                else if ( responseCode == BaseGameActivity.RESULT_CANCELED )
                {
                    // The waiting room was cancelled by the player.
                    leaveRoom();
                    onError( responseCode, activity.getString( R.string.goo_user_cancel ) );
                }
            break;

            default:
            break;
        }
        
        // Snapshot requests are handled only when the network check passes, so a conflict reply
        // arriving offline is dropped and the save or load never finishes.
        if ( JniMethods.checkNetSilent() == true )
        {
            if ( requestCode == RC_LIST_SAVED_GAMES )
            {
                // No responseCode check here; the intent's extras decide: existing metadata loads
                // that save, while a new-snapshot flag creates a fresh name and saves current data
                // under it.
                if ( ( null != intent ) )
                {
                    if ( intent.hasExtra( Snapshots.EXTRA_SNAPSHOT_METADATA ) )
                    {
                        SnapshotMetadata snapshotMetadata = intent.getParcelableExtra( Snapshots.EXTRA_SNAPSHOT_METADATA );
                        currentSaveName = snapshotMetadata.getUniqueName();
                        
                        loadFromSnapshot( snapshotMetadata );
                    }
                    else if ( intent.hasExtra( Snapshots.EXTRA_SNAPSHOT_NEW ) )
                    {
                        // Create a new snapshot named with a unique string
                        String unique = new BigInteger( 281, new Random() ).toString( 13 );
                        // The name is a random 281-bit number written in base 13, with a prefix,
                        // so each new save gets its own snapshot rather than overwriting
                        // currentSaveName's old value.
                        currentSaveName = "snapshotTemp-" + unique;
                        
                        saveSnapshot( null );
                    }
                }
            }
            else if ( requestCode == RC_SELECT_SNAPSHOT )
            {
                // Unlike the list branch, this one also needs RESULT_OK and reads metadata from
                // this class's own SNAPSHOT_METADATA key.
                if ( ( responseCode == BaseGameActivity.RESULT_OK ) && ( intent != null ) && intent.hasExtra( SNAPSHOT_METADATA ) )
                {
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra( SNAPSHOT_METADATA );
                    currentSaveName = snapshotMetadata.getUniqueName();
                    
                    loadFromSnapshot( snapshotMetadata );
                }
            }
            else if ( requestCode == RC_LOAD_SNAPSHOT )
            {
                if ( ( responseCode == BaseGameActivity.RESULT_OK ) && ( intent != null ) && intent.hasExtra( SNAPSHOT_METADATA ) )
                {
                    // The retry count defaults to 1 when absent; intents from
                    // processSnapshotOpenResult always carry it, already incremented.
                    String conflictId = intent.getStringExtra( CONFLICT_ID );
                    int retryCount = intent.getIntExtra( RETRY_COUNT, 1 );
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra( SNAPSHOT_METADATA );
                    
                    // No conflict id means the intent came from a resolved conflict, so the load
                    // is simply repeated with the resolved metadata; a conflict id sends it into
                    // another resolve round.
                    if ( conflictId == null )
                    {
                        loadFromSnapshot( snapshotMetadata );
                    }
                    else
                    {
                        resolveSnapshotConflict( requestCode, conflictId, retryCount, snapshotMetadata );
                    }
                }
            }
            else if ( requestCode == RC_SAVE_SNAPSHOT )
            {
                if ( ( responseCode == BaseGameActivity.RESULT_OK ) && ( intent != null ) && intent.hasExtra( SNAPSHOT_METADATA ) )
                {
                    String conflictId = intent.getStringExtra( CONFLICT_ID );
                    int retryCount = intent.getIntExtra( RETRY_COUNT, 1 );
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra( SNAPSHOT_METADATA );
                    
                    if ( conflictId == null )
                    {
                        saveSnapshot( snapshotMetadata );
                    }
                    else
                    {
                        resolveSnapshotConflict( requestCode, conflictId, retryCount, snapshotMetadata );
                    }
                }
            }
        }
    }
    
    // Create a RoomConfig object from the data in the Intent.
    public void handleSelectPlayersResult( int response, Intent data ) 
    {
        // Guard repeated inside so a direct call with a failure code also returns before reading
        // the intent.
        if ( response != BaseGameActivity.RESULT_OK )
        {
            return;
        }
        
        // get the invitee list
        final ArrayList<String> invitees =   data.getStringArrayListExtra( Games.EXTRA_PLAYER_IDS );
        
        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        // Both default to 0 when the picker returns no auto-match slots, and auto-match criteria
        // are built only if at least one is positive, so an invite-only room has none.
        int minAutoMatchPlayers = data.getIntExtra( Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0 );
        int maxAutoMatchPlayers = data.getIntExtra( Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0 );
        
        if ( ( minAutoMatchPlayers >  0) || ( maxAutoMatchPlayers >  0) )
        {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria( minAutoMatchPlayers, maxAutoMatchPlayers, 0 );
        }

        // Create the room configuration.
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder( this );
        
        // Listeners must be set on the builder before create, or room status and messages would
        // never reach this object.
        rtmConfigBuilder.addPlayersToInvite( invitees );
        rtmConfigBuilder.setMessageReceivedListener( this );
        rtmConfigBuilder.setRoomStatusUpdateListener( this );
        if ( autoMatchCriteria != null )
        {
            rtmConfigBuilder.setAutoMatchCriteria( autoMatchCriteria );
        }
        
        // Create room.
        showSpinner();
        keepScreenOn();
        resetGameVars();
        // The outcome arrives later in onRoomCreated, which stores the room id and opens the
        // waiting room.
        Games.RealTimeMultiplayer.create( activity.getApiClient(), rtmConfigBuilder.build() );
    }
    
    // Accept the invitation picked in the invitation inbox.
    public void handleInvitationInboxResult( int response, Intent data )
    {
        if ( response != BaseGameActivity.RESULT_OK )
        {
            return;
        }
        
        // The inbox result carries the chosen Invitation as a parcelable extra, and its id alone
        // is enough to join.
        Invitation inv = data.getExtras().getParcelable( Multiplayer.EXTRA_INVITATION );
        
        // accept invitation
        acceptInviteToRoom( inv.getInvitationId() );
    }
    
    public void setInvitePlayers()
    {
        // The picker is fixed to exactly one opponent (minimum 1, maximum 1), matching the
        // two-player waiting room.
        if ( JniMethods.checkNetSilent() == true )
        {
            // trigger an Intent to allow the user to select players
            Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent( activity.getApiClient(), 1, 1 );
            
            showSpinner();
            // The result comes back through onActivityResult with RC_SELECT_PLAYERS, which closes
            // this spinner first.
            activity.startActivityForResult( intent, RC_SELECT_PLAYERS );
        }
    }
    
    /**
     * Opens the invitation inbox; a chosen invitation returns as RC_INVITATION_INBOX and is joined
     * through handleInvitationInboxResult.
     */
    public void setSeeInvitations()
    {
        if ( JniMethods.checkNetSilent() == true )
        {
            Intent intent = Games.Invitations.getInvitationInboxIntent( activity.getApiClient() );
            
            showSpinner();
            activity.startActivityForResult( intent, RC_INVITATION_INBOX );
        }
    }
    
    
    
    @Override
    public void onInvitationReceived( Invitation invitation )
    {
        // Stored before asking the player because accepting is a round trip: native code must
        // reply with "googleinviteedok" before the handler reads this id.
        mIncomingInvitationId = invitation.getInvitationId();
        
        AlertDialog.Builder alt_bld = new AlertDialog.Builder( activity );
        
        alt_bld.setMessage( activity.getString( R.string.goo_invite_rcv_msg ) + "\n(" + invitation.getInviter().getDisplayName() + ")" ).setCancelable( false ).setPositiveButton( R.string.goo_invite_rcv_yes, new DialogInterface.OnClickListener()
        {
            
            public void onClick( DialogInterface dialog, int id )
            {
                // Accepting only notifies native code; the room join waits for its reply.
                setAcceptPopupInvitation();
            }
        } ).setNegativeButton( R.string.goo_invite_rcv_no, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                // Cleared so a later "googleinviteedok" cannot join an invitation the player
                // turned down.
                mIncomingInvitationId = null;
                
                dialog.cancel();
            }
        } );
        AlertDialog alert = alt_bld.create();
        alert.setTitle( R.string.goo_invite_rcv_title );
        alert.setIcon( R.drawable.icon );
        alert.show();
        
    }
    
    @Override
    public void onInvitationRemoved( String invitationId )
    {
    }
    
    /**
     * Sends {"command":"googleinviteed","ret_code":"0"} to native code; its "googleinviteedok"
     * reply makes the handler join mIncomingInvitationId.
     */
    public void setAcceptPopupInvitation()
    {
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_INVITEED );
            retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        
        NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
        
    }
    
    // Accept the given invitation.
    public void acceptInviteToRoom( String invId ) 
    {
        // Create the room configuration.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder( this );
        // Uses the same variant as startQuickGame, then names the invitation to accept and
        // registers both listeners before join.
        roomConfigBuilder.setVariant( VAR_GAMEID );
        roomConfigBuilder.setInvitationIdToAccept( invId ).setMessageReceivedListener( this ).setRoomStatusUpdateListener( this );
        
        // Create room.
        showSpinner();
        keepScreenOn();
        resetGameVars();
        // The join result arrives in onJoinedRoom; unlike create, nothing here sets mRoomId, which
        // comes from onConnectedToRoom.
        Games.RealTimeMultiplayer.join(activity.getApiClient(), roomConfigBuilder.build());
    }
    
    @Override
    public void onRoomAutoMatching( Room room )
    {
    }
    
    @Override
    public void onJoinedRoom( int statusCode, Room room )
    {
        // Failure closes nothing but reports onerror with the status appended to the text; success
        // opens the waiting room just as room creation does.
        if ( statusCode != GamesStatusCodes.STATUS_OK )
        {
            showErrorMessage( statusCode, "onRoomCreated room:" + room );
            onError( 0, activity.getString( R.string.goo_waitroom_in_fail ) + "[" + statusCode + "]" );
        }
        else
        {
            // get waiting room intent
            showWaitingRoom( room );
        }
    }
    
    @Override
    public void onPeerInvitedToRoom( Room room, List<String> participantIds )
    {
    }
    
    /**
     * Leaves any active room and clears the keep-screen-on flag, which keepScreenOn set when the
     * room was requested.
     */
    public void onStop()
    {
        leaveRoom();
        
        // stop trying to keep the screen on
        stopKeepingScreenOn();
    }
    
    public void onStart()
    {
    }
    
    /**
     * Only kind 0 does anything; it is the value the MSG_GAMESTART handler case passes.
     */
    public void setQuickGame( int kind )
    {
        if ( kind == 0 )
        {
            startQuickGame();
        }
    }
    
    public void startQuickGame()
    {
        // quick-start a game with 1 randomly selected opponent
        Bundle autoMatchCriteria =  RoomConfig.createAutoMatchCriteria( 1, 1, 0 );
        
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder( this );
        // Auto-match criteria of exactly one opponent with exclusive bitmask 0, plus the shared
        // variant, so only players using VAR_GAMEID are paired.
        rtmConfigBuilder.setVariant( VAR_GAMEID );
        rtmConfigBuilder.setMessageReceivedListener( this );
        rtmConfigBuilder.setRoomStatusUpdateListener( this );
        rtmConfigBuilder.setAutoMatchCriteria( autoMatchCriteria );
        showSpinner();
        
        keepScreenOn();
        resetGameVars();
        Games.RealTimeMultiplayer.create( activity.getApiClient(), rtmConfigBuilder.build() );
    }
    
    /**
     * Called before every room create or join; with an empty body, no game state is reset there.
     */
    public void resetGameVars()
    {
    }
    
    @Override
    public void onRoomCreated( int statusCode, Room room )
    {
        dismissSpinner();
        
        // On failure native code gets onerror with the status code appended; on success the id is
        // kept so later messages and leaving can name this room.
        if ( statusCode != GamesStatusCodes.STATUS_OK )
        {
            showErrorMessage( statusCode, "onRoomCreated room:" + statusCode );
            onError( statusCode, activity.getString( R.string.goo_roomcreatefail ) + "[" + statusCode + "]" );
        }
        else
        {
            // keep the room ID and show the waiting room
            mRoomId = room.getRoomId();
            // Opened for both created and joined rooms; the waiting room's result returns as
            // RC_WAITING_ROOM.
            showWaitingRoom( room );
        }
    }
    
    public void showWaitingRoom( Room room ) 
    {
        // minimum number of players required for our game
        final int MIN_PLAYERS = 2;
        
        // The waiting room can finish only once two players are in, the host and one opponent.
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent( activity.getApiClient(), room, MIN_PLAYERS );
        
        activity.startActivityForResult( i, RC_WAITING_ROOM );
    }
    
    @Override
    public void onPeerJoined( Room room, List<String> participantIds )
    {
    }
    
    @Override
    public void onRoomConnecting( Room room )
    {
    }
    
    @Override
    public void onP2PConnected( String participant )
    {
    }
    
    /**
     * Fills the own-identity fields first, because broadcastMessage and sendToMessage skip the
     * participant whose id equals mMyId.
     */
    @Override
    public void onConnectedToRoom( Room room )
    {
        // set variables
        mRoomId = room.getRoomId();
        mParticipants = room.getParticipants();
        // Our participant id is found from the signed-in player's id; the next three lines rely on
        // it to look up our own participant entry.
        mMyId = room.getParticipantId( Games.Players.getCurrentPlayerId( activity.getApiClient() ) );
        mMyPlayerId = room.getParticipant( mMyId ).getPlayer().getPlayerId();
        mMyDisplayName = room.getParticipant( mMyId ).getDisplayName();
        mMyPlayerName = room.getParticipant( mMyId ).getPlayer().getDisplayName();
        
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_SETMY );
            retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_REALNAME, mMyDisplayName );
            retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_NAME, mMyPlayerName );
            retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_ID, mMyPlayerId );
            retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_PARTI_ID, mMyId );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        
        // Reported as {"setdatacom":"setmy",...} through setData, so native code knows our names
        // and ids before any opponent data arrives.
        setData( retMessage.toString() );
    }
    
    @Override
    public void onPeersConnected( Room room, List<String> peers )
    {
    }
    
    @Override
    public void onRoomConnected( int statusCode, Room room )
    {
        // Failure produces onerror with the status; success refreshes the participant list, since
        // the one from onConnectedToRoom may not list everyone yet.
        dismissSpinner();
        if ( statusCode != GamesStatusCodes.STATUS_OK )
        {
            showErrorMessage( statusCode, "onRoomCreated room:" + room );
            onError( statusCode, activity.getString( R.string.goo_roomconfail ) + "[" + statusCode + "]" );
        }
        else
        {
            // get participants
            mParticipants = room.getParticipants();
            
            JSONObject retMessage;
            // report the joined opponents to native code and send our data to them
            if ( mRoomId != null )
            {
                // Each joined participant other than ourselves is reported as a separate "setopp"
                // with just the display name; in a two-player room that is one message.
                for ( Participant p : mParticipants )
                {
                    String pid = p.getParticipantId();
                    if ( !pid.equals( mMyId ) )
                    {
                        // Participants still invited or already gone are skipped so native code
                        // hears only about opponents actually in the room.
                        if ( p.getStatus() == Participant.STATUS_JOINED )
                        {
                            String oppname = p.getDisplayName();
                            retMessage = new JSONObject();
                            try
                            {
                                retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_SETOPP );
                                retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_NAME, oppname );
                            }
                            catch ( JSONException e )
                            {
                                e.printStackTrace();
                            }
                            
                            setData( retMessage.toString() );
                        }
                    }
                }
                
                // Our own details go to the opponent as a "sendmydata" game message with the same
                // fields as "setmy"; native code on their side receives it as an "onmessage".
                retMessage = new JSONObject();
                try
                {
                    retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_GAMEMSG_KEY_MYDATA );
                    retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_REALNAME, mMyDisplayName );
                    retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_NAME, mMyPlayerName );
                    retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_ID, mMyPlayerId );
                    retMessage.put( PLAYGAME_SETDATA_SETOPP_KEY_PARTI_ID, mMyId );
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
                // Sent reliably because the opponent needs these details; with a null mRoomId the
                // whole block is skipped and nothing is sent.
                broadcastMessage( retMessage.toString(), false );
                
            }
        }
    }
    
    /**
     * Keeps a spinner up after the waiting room closes until native code sends "gamestart", whose
     * handler case calls startGame; the spinner's own timer also closes it after 10 seconds.
     */
    public void waitGameStart()
    {
        showSpinner();
    }
    
    /**
     * Only closes the spinner shown by waitGameStart; native code drives the match itself.
     */
    public void startGame()
    {
        dismissSpinner();
    }
    
    /**
     * The spinner and screen flag are cleared even offline, but the leave call and the room id
     * reset happen only when the network check passes and the client is connected.
     */
    public void leaveRoom() 
    {
        dismissSpinner();
        stopKeepingScreenOn();
        
        if ( JniMethods.checkNetSilent() == true )
        {
            // Both checks matter: without a room id there is nothing to leave, and leaving on a
            // disconnected client would fail.
            if ( ( mRoomId != null ) && activity.getApiClient().isConnected() )
            {
                Games.RealTimeMultiplayer.leave(activity.getApiClient(), this, mRoomId);
                // Clearing the id stops broadcastMessage, sendToMessage and
                // onRealTimeMessageReceived from acting on the old room; onLeftRoom later reports
                // "myoutend".
                mRoomId = null;
            }
        }
    }
    
    @Override
    public void onDisconnectedFromRoom( Room room )
    {
        dismissSpinner();
        // The room id is cleared before native code is told ("disconroom") so no message is sent
        // or passed on for the lost room.
        mRoomId = null;
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_DISCONNECTROOM );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        setData( retMessage.toString() );
    }
    
    /**
     * Any peer leaving is reported as a single "oppout" regardless of how many left, which in a
     * two-player room means the opponent.
     */
    @Override
    public void onPeerLeft( Room room, List<String> peersWhoLeft )
    {
        dismissSpinner();
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_OPPOUT );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        setData( retMessage.toString() );
    }
    
    @Override
    public void onPeersDisconnected( Room room, List<String> peers )
    {
        dismissSpinner();
    }
    
    /**
     * Confirms our own leave to native code as "myoutend"; statusCode and roomId are not passed
     * on.
     */
    @Override
    public void onLeftRoom( int statusCode, String roomId )
    {
        dismissSpinner();
        JSONObject retMessage = new JSONObject();
        try
        {
            retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_MYOUTEND );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        setData( retMessage.toString() );
    }
    
    @Override
    public void onPeerDeclined( Room room, List<String> participantIds )
    {
    }
    
    @Override
    public void onP2PDisconnected( String participant )
    {
    }
    
    /**
     * Refreshes the participant list only when a room is given; the second check has an empty
     * body, so nothing else happens.
     */
    void updateRoom( Room room ) 
    {
        if ( room != null )
        {
            // get participants
            mParticipants = room.getParticipants();
        }
        
        if ( mParticipants != null )
        {
        }
    }
    
    //
    // Communication.
    //
    @Override
    public void onRealTimeMessageReceived( RealTimeMessage rtm )
    {
        byte[] buf = rtm.getMessageData();
        // Decoded with the platform default charset, matching the getBytes call in the send
        // methods.
        String receivedMessage = new String( buf );

        // pass the message on to native code
        if ( mRoomId != null )
        {
            // Messages arriving after the room id was cleared are dropped instead of reaching
            // native code.
            JSONObject retMessage = new JSONObject();
            try
            {
                retMessage.put( PLAYGAME_KEY_COMMAND, PLAYGAME_VALUE_COMMAND_GOO_ONMESSAGE );
                retMessage.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_SUCCESS );
                retMessage.put( PLAYGAME_KEY_MESSAGE, receivedMessage );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            
            NativeMethods.NativeMxPlayGameMessageEnd( retMessage.toString() );
        }
    }
    
    // Broadcast a message
    public void broadcastMessage( String message, boolean unreliable )
    {
        // Broadcast a message to all connected players. unreliable=true means sending unreliable message.
        if ( mRoomId != null )
        {
            // Nothing is sent when no room id is set; each recipient gets its own send call
            // because the send API takes one participant id.
            byte[] sendBuf = message.getBytes();
            // Skips ourselves and anyone not in joined state, so with two players exactly one copy
            // goes out.
            for ( Participant p : mParticipants )
            {
                if ( p.getParticipantId().equals( mMyId ) )
                {
                }
                else if ( p.getStatus() != Participant.STATUS_JOINED )
                {
                }
                else
                {
                    if ( unreliable )
                    {
                        Games.RealTimeMultiplayer.sendUnreliableMessage( activity.getApiClient(), sendBuf, mRoomId,
                                p.getParticipantId());
                    }
                    else
                    {
                        // The null callback means no delivery confirmation is requested for
                        // reliable sends.
                        Games.RealTimeMultiplayer.sendReliableMessage( activity.getApiClient(), null, sendBuf, mRoomId,
                                p.getParticipantId());
                    }
                }
            }
        }
    }
    
    // Send a message to a single participant
    public void sendToMessage( String pid, String message, boolean unreliable )
    {
        if ( mRoomId != null )
        {
            byte[] sendBuf = message.getBytes();
            for ( Participant p : mParticipants )
            {
                if ( p.getParticipantId().equals( mMyId ) )
                {
                }
                else if ( p.getStatus() != Participant.STATUS_JOINED )
                {
                }
                else if ( p.getParticipantId().equals( pid ) )
                {
                    // Only a joined participant whose id equals pid and is not us receives the
                    // message; an unknown pid, or the empty string the handler substitutes for a
                    // missing one, sends nothing.
                    if ( unreliable )
                    {
                        Games.RealTimeMultiplayer.sendUnreliableMessage( activity.getApiClient(), sendBuf, mRoomId,
                                p.getParticipantId());
                    }
                    else
                    {
                        Games.RealTimeMultiplayer.sendReliableMessage( activity.getApiClient(), null, sendBuf, mRoomId,
                                p.getParticipantId());
                    }
                }
            }
        }
    }
    
    public void showErrorMessage( int statusCode, String string )
    {
        
    }
    
    public void showWarning( String title, String message )
    {
        // Builds a non-cancelable dialog with a single OK button that just closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle( title ).setMessage( message);
        alertDialogBuilder.setCancelable( false).setPositiveButton( "OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // do nothing
            }
        });
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }
    
        //
        // PLAY SCREEN, VIEW
        //

        public void showSpinner()
        {
            // Closing the old dialog first keeps only one spinner on screen, since the field can
            // hold just one.
            dismissSpinner();
            // Non-cancelable (last argument false), so the player cannot dismiss it; it closes
            // through dismissSpinner calls or the timer below.
            mProgressDialog = ProgressDialog.show(activity, "", "Please Wait", false);
            
            // hide the spinner again after 10 seconds
            TimerTask timerTask = new TimerTask() 
            {
                @Override
                public void run()
                {
                    dismissSpinner();
                }
            };
            Timer timer = new Timer();
            // Safety timeout: after 10000 ms the timer thread calls dismissSpinner, which closes
            // whatever dialog the field holds at that moment, even one from a later showSpinner
            // call.
            timer.schedule( timerTask, 10000 );
        }
        
        public void dismissSpinner()
        {
            // Safe to call with no spinner ever shown; the reference is kept after dismissing, so
            // a later call dismisses the same dialog again.
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
        }
        
        /**
         * Set when a room is requested so the screen stays on through matching and play;
         * stopKeepingScreenOn clears it on leave and onStop.
         */
        public void keepScreenOn()
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        public void stopKeepingScreenOn()
        {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }

        
        /**
         * Stores native save text locally first, so a later cloud save or checkSaveData uses the
         * new data even while signed out.
         */
        public void changeSaveData( String data )
        {
            m_saveData.setData( data );
            
            // Read from native code on every change, just before the save decision.
            b_cloudReset = NativeMethods.NativeGetCloudReset();
            // Upload starts only while signed in; offline changes stay in m_saveData until another
            // change happens while connected.
            if ( m_bDisconnected == false )
            {
                saveSnapshot( null );
            }
        }
        
        /**
         * Sends {"setdatacom":"checksavedata","value":<json>} through setData, where the value is
         * m_saveData serialized by Gson. loadFromSnapshot calls it from its background task after
         * a cloud load.
         */
        public void checkSaveData()
        {
            JSONObject retMessage = new JSONObject();
            try
            {
                Gson gson = new Gson();
                // Gson serializes SaveData's fields, so native code sees the whole object as JSON.
                String s_data = gson.toJson( m_saveData );
                
                retMessage.put( PLAYGAME_SETDATA_COMMAND, PLAYGAME_SETDATA_COMMAND_VALUE_CHECKSAVEDATA );
                retMessage.put( PLAYGAME_KEY_DATA, s_data );
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            
            setData( retMessage.toString() );
        }
        
        
        /**
         * Extra names for the synthetic intents that carry snapshot conflicts from
         * processSnapshotOpenResult and resolveSnapshotConflict into onActivityResult.
         */
        public static final String CONFLICT_ID = "conflictId";
        
        public static final boolean DEBUG_ON = false;

        public static final String SNAPSHOT_METADATA = "snapshotmeta";

        public static final String SNAPSHOT_METADATA_LIST = "snapshotmetaList";

        public static final String RETRY_COUNT = "retrycount";
        
        /**
         * With a limit of 1, a conflict gets one resolve round; if that round produces another
         * conflict, the next round shows a toast and stops.
         */
        static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 1;
        
        /**
         * Runs on an AsyncTask so the blocking await calls stay off the main thread; given null or
         * nameless metadata it opens currentSaveName, creating it if missing.
         */
        public void loadFromSnapshot( final SnapshotMetadata snapshotMetadata )
        {
            // All four conditions must hold; if any fails the call does nothing and
            // mAlreadyLoadedState stays false, so the next sign-in retries.
            if ( activity.getApiClient().isConnected() && activity.isSignedIn() && JniMethods.checkNetSilent() && !m_bDisconnected)
            {
                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
                {
                    @Override
                    protected Integer doInBackground( Void... params )
                    {
                        int status;
                        
                        Snapshots.OpenSnapshotResult result;
                        // Metadata without a unique name is treated like null metadata and falls
                        // back to currentSaveName.
                        if ( snapshotMetadata != null && snapshotMetadata.getUniqueName() != null)
                        {
                            result =
                                    Games.Snapshots.open(activity.getApiClient(), snapshotMetadata).await();
                        }
                        else
                        {
                            // The true flag creates the snapshot when absent, so a first-time
                            // player gets an empty save instead of a not-found error.
                            result =
                                    Games.Snapshots.open(activity.getApiClient(), currentSaveName, true)
                                    .await();
                        }
                        
                        status = result.getStatus().getStatusCode();
                        
                        Snapshot snapshot = null;
                        
                        // STATUS_OK takes the snapshot directly; any other status except a
                        // conflict leaves snapshot null and is reported by onPostExecute.
                        if ( status == GamesStatusCodes.STATUS_OK )
                        {
                            snapshot = result.getSnapshot();
                        }
                        else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
                        {
                            // For a conflict, processSnapshotOpenResult starts resolution through
                            // onActivityResult and returns null, so this load stops here and the
                            // load repeats once the conflict is resolved.
                            snapshot = processSnapshotOpenResult( RC_LOAD_SNAPSHOT, result, 0 );
                            if ( snapshot != null )
                            {
                                status = GamesStatusCodes.STATUS_OK;
                            }
                        }
                        
                        // If we have a snapshot result, load the game contents
                        if ( snapshot != null )
                        {
                            try
                            {
                                // Snapshot bytes are decoded with the default charset and handed
                                // to SaveData; a read failure only prints the trace, and the load
                                // is still marked done below.
                                m_saveData.setData( new String(snapshot.getSnapshotContents().readFully() ) );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                            }
                            // Discarded rather than committed because the load only reads, leaving
                            // the server copy unchanged.
                            Games.Snapshots.discardAndClose( activity.getApiClient(), snapshot );
                            
                            // Set from the background thread; it tells onSignInSucceeded to skip
                            // future automatic loads.
                            mAlreadyLoadedState = true;
                            // Sends the loaded data to native code at once, from this background
                            // thread.
                            checkSaveData();
                        }
                        
                        return status;
                    }
                    
                    @Override
                    protected void onPostExecute( Integer status )
                    {
                        // Only three failure statuses show a toast; other failures, including an
                        // unresolved conflict, are silent.
                        if ( status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND )
                        {
                            Toast.makeText( activity.getBaseContext(), "Error: Snapshot not found", Toast.LENGTH_SHORT ).show();
                        }
                        else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE )
                        {
                            Toast.makeText( activity.getBaseContext(), "Error: Snapshot contents unavailable", Toast.LENGTH_SHORT ).show();
                        }
                        else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE )
                        {
                            Toast.makeText( activity.getBaseContext(), "Error: Snapshot folder unavailable.", Toast.LENGTH_SHORT ).show();
                        }
                    }
                };
                task.execute();
            }
        }
        
        
        /**
         * Opens the snapshot in the background and writes m_saveData into it once the open result
         * is back on the main thread; null metadata means currentSaveName, created if missing.
         */
        public void saveSnapshot( final SnapshotMetadata snapshotMetadata )
        {
            // Same gate as loading; saves requested while disconnected are skipped, not queued.
            if ( activity.getApiClient().isConnected() && activity.isSignedIn() && JniMethods.checkNetSilent() && !m_bDisconnected)
            {
                AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
                {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground( Void... params )
                    {
                        // Checked again because state may have changed between scheduling and
                        // running the task; onPostExecute drops a null result.
                        if ( !activity.getApiClient().isConnected() || !activity.isSignedIn() || m_bDisconnected )
                        {
                            return null;
                        }
                        // Open the saved game using its name.
                        if ( snapshotMetadata == null )
                        {
                            // Opened with create set so the first save under a new name, such as a
                            // fresh snapshotTemp name, succeeds.
                            return Games.Snapshots.open(activity.getApiClient(), currentSaveName, true).await();
                            
                        }
                        else
                        {
                            return Games.Snapshots.open(activity.getApiClient(), snapshotMetadata).await();
                        }
                    }
                    
                    @Override
                    protected void onPostExecute( Snapshots.OpenSnapshotResult result )
                    {
                        // Nothing to save after the early return above; writeSnapshot gets null
                        // for a conflict or failure.
                        if ( result == null ) return;
                        // A conflict here starts resolution with RC_SAVE_SNAPSHOT, which later
                        // calls saveSnapshot again with the resolved metadata.
                        Snapshot toWrite = processSnapshotOpenResult( RC_SAVE_SNAPSHOT, result, 0 );
                        
                        writeSnapshot( toWrite );
                    }
                };
                
                task.execute();
            }
        }
        
        /**
         * Turns an open result into a usable snapshot or null; for a conflict it picks the newer
         * side, then re-enters onActivityResult to have resolveSnapshotConflict apply it. It runs
         * on whichever thread calls it, including loadFromSnapshot's background task.
         */
        Snapshot processSnapshotOpenResult( int requestCode, Snapshots.OpenSnapshotResult result, int retryCount )
        {
            Snapshot resolvedSnapshot = null;
            
            // Incremented before use, so the first conflict travels as retry 1: 0 from the first
            // open becomes 1, and 1 from the first resolve round becomes 2.
            retryCount++;
            
            int status = result.getStatus().getStatusCode();
            
            // Statuses other than OK, contents-unavailable and conflict fall through and return
            // null.
            if ( status == GamesStatusCodes.STATUS_OK )
            {
                return result.getSnapshot();
            }
            else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE )
            {
                // The snapshot is still returned when its contents are unavailable, so a save can
                // go ahead and overwrite it.
                return result.getSnapshot();
            }
            else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
            {
                Snapshot snapshot = result.getSnapshot();
                Snapshot conflictSnapshot = result.getConflictingSnapshot();
                
                // Resolve between conflicts by selecting the newest of the conflicting snapshots.
                resolvedSnapshot = snapshot;
                
                // Newest wins by last-modified time; on a tie the first snapshot is kept. Example:
                // timestamps 1000 and 2000 pick the conflicting one.
                if ( snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp() )
                {
                    resolvedSnapshot = conflictSnapshot;
                }
                
                // An empty action is enough because the intent only carries extras; frozen
                // metadata makes a lasting copy to send on after the result's data.
                Intent intent = new Intent( "" );
                intent.putExtra( SNAPSHOT_METADATA, resolvedSnapshot.getMetadata().freeze() );
                intent.putExtra( CONFLICT_ID, result.getConflictId() );
                intent.putExtra( RETRY_COUNT, retryCount );
                
                // RESULT_OK with a conflict id sends this into onActivityResult's conflict branch,
                // which calls resolveSnapshotConflict with the same request code and retry count.
                onActivityResult( requestCode, BaseGameActivity.RESULT_OK, intent );
            }
            
            // Reached after starting conflict resolution too, so callers get null and must wait
            // for the resolution path to finish the load or save.
            return null;
        }
        
        /**
         * Writes m_saveData into an opened snapshot and commits it with a time-stamped
         * description; it returns the snapshot's string form, or an empty string when skipped or
         * failed.
         */
        private String writeSnapshot( Snapshot snapshot )
        {
            // Set the data payload for the snapshot
            if ( !activity.getApiClient().isConnected() || !activity.isSignedIn() || JniMethods.checkNetSilent() != true || m_bDisconnected)
            {
                // Checked again because sign-in state may have changed while the snapshot was
                // being opened.
                return "";
            }
            try
            {
                // A null snapshot, which saveSnapshot passes after a conflict or failed open,
                // throws here and ends in the catch below with an empty result.
                snapshot.getSnapshotContents().writeBytes( m_saveData.toBytes() );
                
                // Create the change operation
                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription( "Modified data at: " + Calendar.getInstance().getTime() )
                .build();
                
                // Commit and close writes the bytes and the new description; this snapshot object
                // is not used afterwards.
                Games.Snapshots.commitAndClose(activity.getApiClient(), snapshot, metadataChange );
                
                return snapshot.toString();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                return "";
            }
        }
        
        
        /**
         * Opens the chosen snapshot again and resolves the conflict with it on a background
         * thread, then, within the retry limit, feeds the outcome back through
         * processSnapshotOpenResult, which may raise a further conflict with the next retry count.
         */
        private void resolveSnapshotConflict( final int requestCode, final String conflictId, final int retryCount, final SnapshotMetadata snapshotMetadata )
        {
            // Skipped entirely when disconnected; the conflict then stays open until a later load
            // or save runs into it again.
            if ( activity.getApiClient().isConnected() && activity.isSignedIn() && JniMethods.checkNetSilent() && !m_bDisconnected)
            {
                AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
                {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground( Void... voids )
                    {
                        Snapshots.OpenSnapshotResult result;
                        // Reopens the chosen side of the conflict, by metadata when it has a
                        // unique name and otherwise by currentSaveName, to get a Snapshot object
                        // to resolve with.
                        if ( snapshotMetadata.getUniqueName() != null )
                        {
                            result =
                                    Games.Snapshots.open(activity.getApiClient(), snapshotMetadata).await();
                        }
                        else
                        {
                            result =
                                    Games.Snapshots.open(activity.getApiClient(), currentSaveName, true)
                                    .await();
                        }
                        
                        // Resolving with the reopened snapshot's data; the result may be a plain
                        // snapshot or, if the server changed again, a new conflict.
                        return Games.Snapshots.resolveConflict(activity.getApiClient(), conflictId, result.getSnapshot()).await();
                    }
                    
                    @Override
                    protected void onPostExecute( Snapshots.OpenSnapshotResult openSnapshotResult )
                    {
                        // With MAX_SNAPSHOT_RESOLVE_RETRIES at 1, only the first resolve round
                        // takes its result on; a later round reports failure with a toast
                        // instead of raising another conflict.
                        if ( retryCount <= MAX_SNAPSHOT_RESOLVE_RETRIES )
                        {
                            // Example: first round, retryCount 1 is within the limit; a clean
                            // result comes back as a snapshot, while a new conflict raises retry 2
                            // and the following round shows the toast.
                            Snapshot snapshot = processSnapshotOpenResult( requestCode, openSnapshotResult, retryCount );
                            if ( snapshot != null )
                            {
                                // The new intent carries no conflict id, so onActivityResult
                                // simply repeats the load or save with the resolved metadata.
                                Intent intent = new Intent( "" );
                                intent.putExtra( SNAPSHOT_METADATA, snapshot.getMetadata().freeze() );
                                onActivityResult( requestCode, BaseGameActivity.RESULT_OK, intent );
                            }
                        }
                        else
                        {
                            String message = "Could not resolve snapshot conflicts";
                            Toast.makeText( activity.getBaseContext(), message, Toast.LENGTH_LONG ).show();
                        }
                    }
                };
                task.execute();
            }
        }

    /**
     * Connection callbacks are accepted but unused in logic here; sign-in changes arrive through
     * onSignInSucceeded and onSignInFailed.
     */
    @Override
    public void onConnected( Bundle connectionHint )
    {
    }

    @Override
    public void onConnectionSuspended( int cause )
    {
    }
    
    /**
     * Every command from mxPlayGameMessage runs here, on the looper thread this handler was
     * created on. Any exception in a case is caught and dropped, and super.handleMessage runs
     * afterwards.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            try
            {
                switch ( msg.what )
                {
                    // Login is the one case using checkNet instead of checkNetSilent; without a
                    // connection it reports failure through onSignInFailed rather than attempting
                    // sign-in.
                    case MSG_GOOLOGIN:
                        if ( JniMethods.checkNet() == true )
                        {
                            activity.beginUserInitiatedSignIn();
                        }
                        else
                        {
                            onSignInFailed();
                        }
                    break;
                    // Native code gets the logout report whether or not the network check passes;
                    // only the actual sign-out needs it.
                    case MSG_GOOLOGOUT:
                        if ( JniMethods.checkNetSilent() == true )
                        {
                            activity.signOut();
                            onSignOut();
                        }
                        else
                        {
                            onSignOut();
                        }
                    break;
                    // Reports the logout first, then disconnects the sign-in helper when online;
                    // onActivityResult posts this after a Games screen returns the reconnect
                    // response.
                    case MSG_GOOLOGOUT_BACK:
                        onSignOut();
                        if ( JniMethods.checkNetSilent() == true )
                        {
                            activity.mHelper.disconnect();
                        }
                    break;
                    // "startmatch" from native code always starts an auto-matched quick game here.
                    case MSG_GAMESTART:
                        setQuickGame( 0 );
                    break;
                    case MSG_SENDTOMESSAGE:
                    {
                        String strsndtoMsg = msg.getData().getString( "msg" );
                        String strsndtopid = msg.getData().getString( "pid" );
                        boolean budp = msg.getData().getBoolean( "udp" , false );
                        // Missing bundle values become empty strings, so sendToMessage gets
                        // non-null text and an id that matches no participant.
                        if ( strsndtoMsg == null )
                        {
                            strsndtoMsg = "";
                        }
                        if ( strsndtopid == null )
                        {
                            strsndtopid = "";
                        }
                        sendToMessage( strsndtopid, strsndtoMsg, budp );
                    }
                    break;
                    // Reliable broadcast; a missing text becomes an empty string rather than
                    // skipping the send.
                    case MSG_SENDBROADMESSAGE:
                    {
                        String strMsg = msg.getData().getString( "msg" );
                        if ( strMsg == null )
                        {
                            strMsg = "";
                        }
                        broadcastMessage( strMsg, false );
                    }
                    break;
                    // Unreliable broadcast; unlike the reliable case, a missing text is not
                    // replaced, and the resulting exception is caught below.
                    case MSG_SENDBROADMESSAGE_UNRELIABLE:
                    {
                        String strMsg = msg.getData().getString( "msg" );
                        broadcastMessage( strMsg, true );
                    }
                    break;
                    // "gamestart" closes the spinner left by waitGameStart once native code begins
                    // the match.
                    case MSG_GAMESCENESTART:
                        startGame();
                    break;
                    // "leavematch" leaves the current room; native code hears "myoutend" once the
                    // leave completes.
                    case MSG_GAMEEND:
                        leaveRoom();
                    break;
                    // Missing text becomes an empty string before it reaches changeSaveData and
                    // replaces the save contents.
                    case MSG_CHANGEJAVADATA:
                    {
                        String strwinloseMsg = msg.getData().getString( "msg" );
                        if ( strwinloseMsg == null )
                        {
                            strwinloseMsg = "";
                        }
                        changeSaveData( strwinloseMsg );
                    }
                    break;
                    
                    
                    // Leaderboards and achievements both use RC_UNUSED, so their screen results
                    // are handled the same way in onActivityResult.
                    case MSG_LEADERBOARD:
                        if ( JniMethods.checkNetSilent() )
                        {
                            activity.startActivityForResult( Games.Leaderboards.getAllLeaderboardsIntent( activity.getApiClient() ) , RC_UNUSED );
                        }
                    break;
                    // The score from "value" is submitted as is, without comparing it to earlier
                    // scores.
                    case MSG_LEADERBOARD_SINGLE_STAR:
                        if ( JniMethods.checkNetSilent() )
                        {
                            int sin_star = msg.getData().getInt( "data" );
                            Games.Leaderboards.submitScore(activity.getApiClient(),  activity.getString( R.string.leaderboard_single_star_point ), sin_star );
                        }
                    break;
                    case MSG_LEADERBOARD_MULTI_WIN:
                        if ( JniMethods.checkNetSilent() )
                        {
                            int mul_win = msg.getData().getInt( "data" );
                            Games.Leaderboards.submitScore(activity.getApiClient(), activity.getString( R.string.leaderboard_multi_win_point ), mul_win );
                        }
                    break;
                    case MSG_ACHIEVEMENT:
                        if ( JniMethods.checkNetSilent() )
                        {
                            activity.startActivityForResult( Games.Achievements.getAchievementsIntent( activity.getApiClient() ) , RC_UNUSED );
                        }
                    break;
                    // Also needs a connected client, since unlocks and increments go straight to
                    // the API; each kind text maps to one achievement resource, and an unknown
                    // kind does nothing.
                    case MSG_ACHIEVEMENT_UNLOCK:
                        if ( JniMethods.checkNetSilent() && activity.getApiClient().isConnected() )
                        {
                            String strKind = msg.getData().getString( "kind" );
                            int totalsteps = msg.getData().getInt( "step" );
                            if ( strKind == null )
                            {
                                strKind = "";
                            }
                            // The standard achievements below are unlocked outright, so the
                            // "subvalue" step count is ignored for them.
                            if ( strKind.equals( "achievement_10_stars" ) )
                            {
                                Games.Achievements.unlock(activity.getApiClient(), activity.getString( R.string.achievement_10_stars ) );
                            }
                            else if ( strKind.equals( "achievement_50_stars" ) )
                            {
                                Games.Achievements.unlock(activity.getApiClient(), activity.getString( R.string.achievement_50_stars ) );
                            }
                            else if ( strKind.equals( "achievement_100_stars" ) )
                            {
                                Games.Achievements.unlock(activity.getApiClient(), activity.getString( R.string.achievement_100_stars ) );
                            }
                            else if ( strKind.equals( "achievement_addmap_1_open" ) )
                            {
                                Games.Achievements.unlock( activity.getApiClient(), activity.getString( R.string.achievement_addmap_1_open ) );
                            }
                            else if ( strKind.equals( "achievement_addmap_5_open" ) )
                            {
                                Games.Achievements.unlock( activity.getApiClient(), activity.getString( R.string.achievement_addmap_5_open ) );
                            }
                            else if ( strKind.equals( "achievement3st_multiplayer_win" ) )
                            {
                                Games.Achievements.unlock( activity.getApiClient(), activity.getString( R.string.achievement3st_multiplayer_win ) );
                            }
                            else if ( strKind.equals( "achievement10st_multiplayer_win" ) )
                            {
                                Games.Achievements.unlock( activity.getApiClient(), activity.getString( R.string.achievement10st_multiplayer_win ) );
                            }
                            else if ( strKind.equals( "achievement100st_multiplayer_win" ) )
                            {
                                Games.Achievements.unlock( activity.getApiClient(), activity.getString( R.string.achievement100st_multiplayer_win ) );
                            }
                            else if ( strKind.equals( "achievement_1000_progress_stars" ) )
                            {
                                // Native code sends the total, not a delta: with 100 steps known
                                // and a total of 120, steps is 20, the local count becomes 120 and
                                // 20 is sent. A total at or below the known count sends nothing.
                                int steps = totalsteps - m_progressData.single_star;
                                if ( steps > 0 )
                                {
                                    m_progressData.single_star += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement_1000_progress_stars ), steps );
                                }
                            }
                            else if ( strKind.equals( "achievement_easy_pregress_complete" ) )
                            {
                                int steps = totalsteps - m_progressData.single_esay_complete;
                                if ( steps > 0 )
                                {
                                    m_progressData.single_esay_complete += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement_easy_pregress_complete ), steps );
                                }
                            }
                            else if ( strKind.equals( "achievement_normal_pregress_complete" ) )
                            {
                                int steps = totalsteps - m_progressData.single_normal_complete;
                                if ( steps > 0 )
                                {
                                    m_progressData.single_normal_complete += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement_normal_pregress_complete ), steps );
                                }
                            }
                            else if ( strKind.equals( "achievement_hard_pregress_complete" ) )
                            {
                                int steps = totalsteps - m_progressData.single_hard_complete;
                                if ( steps > 0 )
                                {
                                    m_progressData.single_hard_complete += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement_hard_pregress_complete ), steps );
                                }
                            }
                            else if ( strKind.equals( "achievement_addmap_pregress_complete" ) )
                            {
                                int steps = totalsteps - m_progressData.single_addmap_complete;
                                if ( steps > 0 )
                                {
                                    m_progressData.single_addmap_complete += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement_addmap_pregress_complete ), steps );
                                }
                            }
                            else if ( strKind.equals( "achievement1000_progress_multiplayer_win" ) )
                            {
                                int steps = totalsteps - m_progressData.multi_win;
                                if ( steps > 0 )
                                {
                                    m_progressData.multi_win += steps;
                                    Games.Achievements.increment( activity.getApiClient(), activity.getString( R.string.achievement1000_progress_multiplayer_win ), steps );
                                }
                            }
                        }
                    break;
                    // Opens the opponent picker; setInvitePlayers repeats the network check
                    // itself.
                    case MSG_INVITE:
                        if ( JniMethods.checkNetSilent() )
                        {
                            setInvitePlayers();
                        }
                    break;
                    // The network check here has an empty body; setSeeInvitations is called
                    // regardless and runs its own check.
                    case MSG_INVITE_VIEW:
                        if ( JniMethods.checkNetSilent() )
                        {
                    
                        }
                        setSeeInvitations();
                    break;
                    // Reply to the "gcminviteed" notice from onSignInSucceeded; it joins the
                    // invitation the app was opened with.
                    case MSG_LOGININVITEOK:
                        if ( JniMethods.checkNetSilent() )
                        {
                            acceptInviteToRoom(activity.getInvitationId() );
                        }
                    break;
                    // Reply to "googleinviteed"; the stored invitation id is used once and cleared
                    // so a repeated reply cannot join it again.
                    case MSG_GAMEINVITEOK:
                        if ( JniMethods.checkNetSilent() )
                        {
                            acceptInviteToRoom(mIncomingInvitationId );
                            mIncomingInvitationId = null;
                        }
                    break;
                    
                    default:
                    
                    break;
                }
            }
            catch ( Exception e )
            {
            }
            // Runs after every case, including ones whose exception was swallowed above.
            super.handleMessage( msg );
        }
    };
}
