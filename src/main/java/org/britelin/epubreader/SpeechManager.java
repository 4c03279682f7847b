/*
 * Wraps the Android TextToSpeech engine for the reader. A state machine held in fsmState decides
 * what each utterance means and what happens when it ends. speakNextInQueue takes one item at a
 * time from the JSONArray speechQueue, puts any epub type label in front of its text, works out
 * page turns from the item's "top", and speaks it under an utterance ID made of a queueEmpty or
 * queueAvailable prefix plus the text. onUtteranceCompleted matches that ID and then either calls
 * speakNextInQueue again or posts a message to the handler. init must run first; onInit sets
 * ttsAvailable and replays any announcements that announceMessage buffered meanwhile.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class encapsulates speech functions.
 */
public class SpeechManager implements TextToSpeech.OnInitListener,
    TextToSpeech.OnUtteranceCompletedListener
{
    // Synthesis errors.
    public final static int TTS_AVAILABLE = 0;
    /**
     * These codes are stored in errorCode and ttsAvailable. announceMessage speaks at once only
     * while ttsAvailable is TTS_AVAILABLE; any other value sends messages into
     * announceMessageQueue.
     */
    public final static int TTS_NOT_AVAILABLE = -1;
    public final static int TTS_LANG_MISSING_DATA = 2;
    public final static int TTS_LANG_NOT_SUPPORTED = 3;
    public final static int TTS_SILENT_MODE = 1;
    // Finite state machine states
    public final static int STATE_READY_TO_SPEAK = 1;
    /**
     * The WAIT_FOR_AUDIO_CHANNEL states are entered just before speaking and checked again after
     * waitTillAudioBusy. Each SPEAKING state tells onUtteranceCompleted what to do when its
     * utterance ends. isSilent counts only STATE_SILENT, STATE_SILENT_FINISHED_WORD and
     * STATE_SILENT_COMMENTS_MODE as idle.
     */
    public final static int STATE_SPEAKING = 3;
    public final static int STATE_WAIT_FOR_AUDIO_CHANNEL = 2;
    public final static int STATE_FIND_PREVIOUS = 6;
    public final static int STATE_SPEAKING_PREVIOUS = 8;
    public final static int STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS = 7;
    public final static int STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD = 10;
    public final static int STATE_SPEAKING_FINISHED_WORD = 11;
    public final static int STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS_WORD = 13;
    public final static int STATE_SPEAKING_PREVIOUS_WORD = 14;
    public final static int STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING = 15;
    public final static int STATE_SPEAKING_SPELLING = 16;
    public final static int STATE_SPEAKING_SPELLING_FINISHED = 17;
    public final static int STATE_SPEAKING_COMMENTS_MODE = 18;
    public final static int STATE_SILENT_COMMENTS_MODE = 19;
    public final static int STATE_SILENT_FINISHED_WORD = 12;
    public final static int STATE_TERMINATE_SPEECH_SWIPE = 4;
    public final static int STATE_TERMINATE_SPEECH_SILENCE = 5;
    public final static int STATE_TERMINATE_SPEECH_SWIPE_LEFT = 9;
    public final static int STATE_SILENT = 0;
    /**
     * Result of Utils.getVoiceChecked for the current voice key; onInit falls back to
     * VOICE_NOT_CHECKED if reading it throws.
     */
    public static final int VOICE_NOT_CHECKED = 0;
    public static final int VOICE_CHECKED_ERROR = 1;
    public static final int VOICE_CHECKED_CLEAN = 2;
    public final static int GRANULARITY_LETTER = 0;
    public final static int GRANULARITY_WORD = 1;
    public final static int GRANULARITY_SENTENCE = 2;
    public final static int GRANULARITY_MSG_SHORT = 0;
    public final static int GRANULARITY_MSG_LONG = 1;
    public final static int GRANULARITY_WINDOW = 4;
    public final static int GRANULARITY_PAGE = 5;    
    public final static int QUEUE_EMPTY = 1;
    public final static int QUEUE_AVAILABLE = 2;
    /**
     * Utterance-ID prefixes. A queue item's ID is prefix plus item text, so onUtteranceCompleted
     * can tell with startsWith whether more items follow the one that just finished.
     */
    public static final String UtteranceIdQueueEmpty = "queueEmpty";
    public static final String UtteranceIdQueueAvailable = "queueAvailable";
    /**
     * Static maps shared by every instance. The constructor routes both to the music stream, and
     * speakNextInQueue and announceMessage overwrite the utterance-ID entry before each use, so
     * each map holds only the latest ID.
     */
    public static final HashMap<String, String> speechParamsQueueEmpty = new HashMap<String, String>();
    public static final HashMap<String, String> speechParamsQueueAvailable = new HashMap<String, String>();
    /**
     * speechTextWithID is the ID that onUtteranceCompleted compares against. stopSpeaking and
     * reset set it to null, so the STATE_SPEAKING branches ignore a late completion of an
     * utterance that was stopped.
     */
    public String speechText = null;
    public String speechTextWithID = null;
    public TextToSpeech mTts = null;
    /**
     * Points at one of the two static maps, chosen per item by whether it is the last one in the
     * queue.
     */
    public static HashMap<String, String> speechParams = null;
    public int fsmState = STATE_SILENT;
    public Context context = null;
    public String currentVoicePackageName = null;
    public int voiceManuallyChecked = VOICE_NOT_CHECKED;
    public Handler handler = null;
    public AudioManager aManager = null;
    /**
     * Array of objects with "text", "top" and an optional "epubType" array. nowSpeaking is the
     * index of the item last fetched; -1 means none, so the first increment gives 0.
     */
    public JSONArray speechQueue = null;
    public int nowSpeaking = -1;
    /**
     * Page height in the same units as each item's "top". windowTop is the top of the page shown,
     * moved by windowHeight for each page turned.
     */
    public int windowHeight;
    public int windowTop = 0;
    public int errorCode = TTS_NOT_AVAILABLE;
    public boolean shutdown = false;
    /**
     * Unlike errorCode, this is also changed by shutdown; announceMessage reads only this one.
     */
    public int ttsAvailable = TTS_NOT_AVAILABLE;   
    /**
     * Written only by audioFocusChangelistener; every speak path checks it and asks for focus
     * again while it is false.
     */
    public  boolean audioChannelAvailable = false;
    public int speechDirection = 0;
    /**
     * Lock shared by onInit and announceMessage around ttsAvailable and announceMessageQueue.
     */
    public Object syncAnnounceMessage = new Object();
    public Vector<String> announceMessageQueue = null;
    /**
     * inited turns true when onInit finishes, whatever the status; initCalled is true from init
     * until onInit ends.
     */
    public boolean inited = false;
    public boolean initCalled = false; 
    
    public SpeechManager(Context c, Handler h)
    {
        context = c;
        handler = h;
        aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both maps send speech to STREAM_MUSIC, the same stream that gainAudioFocus requests
        // focus for.
        speechParamsQueueEmpty.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UtteranceIdQueueEmpty);        
        speechParamsQueueEmpty.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_MUSIC);
        speechParamsQueueAvailable.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UtteranceIdQueueAvailable );
        speechParamsQueueAvailable.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Clears the queue position so the next queue starts at item 0 with windowTop 0; fsmState and
     * the engine are left as they are.
     */
    public void reset()
    {
        speechQueue = null;
        nowSpeaking = -1;
        windowTop = 0;
        speechParams = null;
        speechText = null;
        speechTextWithID = null;
    }
    
    /**
     * Creates a new engine; onInit arrives later. Until then inited stays false, and
     * speakNextInQueue waits for it.
     */
    public void init()
    {
        inited = false;
        initCalled = true;
        Log.d("SpeechManager.init() called");
        mTts = new TextToSpeech(context, SpeechManager.this); // init tts engine.
    }
    
    /** This method is called once the Text-to-Speech initialization is complete.*/
    @Override
    public void onInit(int status) 
    {
        // Reports the result through errorCode and ttsAvailable; only the default case of the
        // switch below makes speech available.
        Log.d("SpeechManager.onInit");
        try
        {
            // Check for success; status = SUCCESS means both the TTS engine and the
            // desired voice were installed correctly.
            if (status == TextToSpeech.SUCCESS) 
            {
                Locale defaultLocale = mTts.getLanguage();
                // Starts as LANG_AVAILABLE, so if the lookups below throw, the language is still
                // treated as usable.
                int avail = TextToSpeech.LANG_AVAILABLE;
                try
                {
                    // engine package name followed by the locale, e.g. com.google.tts.en_AU
                    currentVoicePackageName = mTts.getDefaultEngine() + "." + defaultLocale.toString();
                    // The voice key is the engine package plus locale, e.g. an engine "x" with
                    // locale en_AU gives "x.en_AU".
                    voiceManuallyChecked = Utils.getVoiceChecked(currentVoicePackageName, context);
                    avail = mTts.isLanguageAvailable(defaultLocale);
                }
                catch (Exception ex)
                {
                    Log.w(ex);
                    voiceManuallyChecked = VOICE_NOT_CHECKED;                    
                }
                Log.d("currentVoicePackageName="+currentVoicePackageName);
                Log.d("avail: " + avail);
                // Any result other than LANG_NOT_SUPPORTED or LANG_MISSING_DATA, such as
                // LANG_COUNTRY_AVAILABLE, falls to default.
                switch (avail)
                {
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        Log.d("Language not supported:" + defaultLocale);
                        errorCode = TTS_LANG_NOT_SUPPORTED;
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                        Log.d("missing voice data: " + defaultLocale);
                        errorCode = TTS_LANG_MISSING_DATA;
                        break;
                    default:
                        // Language is available.
                        // Register the completion listener.
                        mTts.setOnUtteranceCompletedListener(this);
                        // announceMessage takes this same lock. Java monitors are reentrant, so
                        // the replay calls made inside the block do not block, and no other thread
                        // can add to the queue between the replay and the clearing.
                        synchronized (syncAnnounceMessage)
                        {
                            if (EpubReader.silent_mode)
                            {
                                ttsAvailable = TTS_SILENT_MODE;
                                errorCode = TTS_SILENT_MODE;
                            }
                            else
                            {
                                ttsAvailable = TTS_AVAILABLE;
                                errorCode = TTS_AVAILABLE;
                            }
                            if (announceMessageQueue != null)
                            {
                                // Replayed messages pass false for chainToNextSpeech, so
                                // announceMessage speaks them only if the machine is silent at
                                // this point. Otherwise they are discarded. A copy is walked: in
                                // silent mode announceMessage queues each one again, dropped below.
                                for (String msg : new Vector<String>(announceMessageQueue))
                                {
                                    announceMessage(msg, false, false);
                                }
                                // Clears the buffer, including entries that silent mode queued
                                // again during the replay.
                                announceMessageQueue = null;
                            }
                        }
                        Log.d("Language available & initialised.");
                        break;
                }
            } 
            else 
            {
                // Initialization failed.
                Log.d("TTS InitMsg: Could not initialize TextToSpeech.");
                errorCode = TTS_NOT_AVAILABLE;
            }
            // Set even when initialization fails, so the wait loop in speakNextInQueue ends and
            // errorCode tells the outcome. An exception thrown above skips this line.
            inited = true;
        }
        catch (Exception ex)
        {
            // ignore errors.
        }
        // Runs on every path, including after a swallowed exception.
        initCalled = false;
    }
    
    /**
     * Holds the mTts monitor, which the STATE_SPEAKING and STATE_SPEAKING_SPELLING branches of
     * onUtteranceCompleted also hold. Clearing the ID and stopping therefore cannot interleave
     * with an ID match. fsmState is not changed here.
     */
    public void stopSpeaking()
    {
        Log.d("SpeechManager.stopSpeaking()");
        if (mTts != null)
        {
            synchronized (mTts)
            {
                speechText = null;
                speechTextWithID = null;
                mTts.stop();
            }
        }
    }
    
    public void shutdown()
    {
        // After this, mTts is null and announceMessage only logs. Unless silent mode is on,
        // ttsAvailable becomes TTS_NOT_AVAILABLE, so new announcements are buffered instead of
        // spoken.
        shutdown = true;
        if (mTts != null)
        {
            mTts.shutdown();
            mTts = null;
            if (EpubReader.silent_mode)
            {
                ttsAvailable = TTS_SILENT_MODE;
            }
            else
            {
                ttsAvailable = TTS_NOT_AVAILABLE;
            }
        }
        inited = false;
        Log.d("SpeechManager.shutdown()");
    }
    
    public void gainAudioFocus()
    {
        // The request result is only logged; audioChannelAvailable changes only when the listener
        // receives a focus callback.
        int audioFocus = aManager.requestAudioFocus(audioFocusChangelistener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.d("could not get audio focus.");
        }
    }
    
    /**
     * Speaks the given text directly, advancing the state machine
     * from a waiting state to the matching speaking state.
     * */
    public void speakNoDisplay(String s)
    {
        // Only the four states below speak; in any other state nothing happens. The three states
        // waiting for a word, a spelling or a previous item move to the matching speaking state.
        try
        {
            switch (fsmState)
            {
                case STATE_READY_TO_SPEAK:
                {
                    fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL;
                    // waitTillAudioBusy returns at once, so the re-check fails only if another
                    // thread changed fsmState in the meantime.
                    waitTillAudioBusy();
                    if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL)
                    {
                        fsmState = STATE_SPEAKING;                    
                        if (!audioChannelAvailable)
                        {
                            gainAudioFocus();
                        }
                        // speakNoDisplay never sets speechTextWithID. The STATE_SPEAKING branch of
                        // onUtteranceCompleted acts on this utterance only if its ID still equals
                        // speechTextWithID.
                        speak(s, TextToSpeech.QUEUE_FLUSH, speechParamsQueueEmpty);
                    }
                    break;
                }
                case STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING:
                {
                    waitTillAudioBusy();
                    if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING)
                    {
                        // Spelling goes straight to STATE_SPEAKING_SPELLING_FINISHED; its
                        // completion makes the machine silent and does not continue the queue.
                        fsmState = STATE_SPEAKING_SPELLING_FINISHED;
                        if (!audioChannelAvailable)
                        {
                            gainAudioFocus();
                        }
                        speak(s, TextToSpeech.QUEUE_FLUSH, speechParamsQueueEmpty);
                    }
                    break;
                }
                case STATE_FIND_PREVIOUS:
                {
                    fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS;
                    waitTillAudioBusy();
                    if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS)
                    {
                        fsmState = STATE_SPEAKING_PREVIOUS;
                        if (!audioChannelAvailable)
                        {
                            gainAudioFocus();
                        }
                        speak(s, TextToSpeech.QUEUE_FLUSH, speechParamsQueueEmpty);
                    }
                    break;
                }
                case STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD:
                {
                    waitTillAudioBusy();
                    if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD)
                    {
                        fsmState = STATE_SPEAKING_FINISHED_WORD;
                        if (!audioChannelAvailable)
                        {
                            gainAudioFocus();
                        }
                        speak(s, TextToSpeech.QUEUE_FLUSH, speechParamsQueueEmpty);
                    }
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(ex);
        }
    }
    
    /** 
     * Speaks the next item of the speech queue and returns
     * the number of pages the display has to be turned.
     */
    public int speakNextInQueue(int windowHt, String msgToInsert) 
    {
        // fetch next message to speak
        JSONObject s = null;
        String speechQueueItem;
        JSONArray epubTypes;
        String epubTypeName;
        String displayTxt;
        // Starts at 1 and is only logged; it changes only when an item is actually spoken.
        int speakStatus = 1;             
        int top;
        int numPagesToShift = 0;
        
        Log.d("speakNextInQueue-pre: fsmState=" + fsmState);
        // Only these five states fetch an item. Any other state returns 0 and leaves the queue
        // untouched.
        if ((fsmState == STATE_READY_TO_SPEAK) 
                || (fsmState == STATE_FIND_PREVIOUS) 
                || (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS_WORD)
                || (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING)
                || (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD))
        {
            // Kept so that onUtteranceCompleted can pass the same height when it chains to the
            // next item.
            windowHeight = windowHt;
            Log.d("inited1="+inited);
            if (!inited)
            {
                // Blocks the caller for up to 10 × 500 ms = 5 s waiting for onInit, checking after
                // each sleep.
                for (int i = 0; i < 10; i++)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    if (inited) break;
                }
                Log.d("inited2="+inited);
                if (!inited) return 0;
            }
            // With no queue, nothing is spoken and 0 is returned.
            if (speechQueue != null)
            {
                // announce next in queue.
                // queue available signalled via utterance ID of last msg
                try
                {
                    String text = null;
                    // text is set to "" in the body, so the loop runs once: each call uses exactly
                    // one item.
                    while (text == null)
                    {
                        nowSpeaking++;
                        // Past the end, the engine is stopped and 0 returned. nowSpeaking stays
                        // past the end, so later calls also return 0 until reset.
                        if (nowSpeaking >= speechQueue.length())
                        {
                            mTts.stop();
                            return 0;
                        }
                        text = "";
                        s = speechQueue.getJSONObject( nowSpeaking );
                        // The appended message is written back into the queue object itself, e.g.
                        // "Chapter one" with "note" becomes "Chapter one. note" and stays that way
                        // if the item is read again.
                        if (msgToInsert != null)
                        {
                            speechQueueItem = s.getString("text");
                            String msgToSpeak = speechQueueItem + "." + " " + msgToInsert;
                            s.put("text", msgToSpeak);
                        }
                        // Only the first epubType entry is looked up; a known type puts its label
                        // and ". " in front of the text.
                        if (s.has("epubType") ) 
                        {
                            epubTypes = s.getJSONArray("epubType");
                            epubTypeName = epubTypes.getString(0);
                            displayTxt = EpubReader.epubTypes.get(epubTypeName);
                            if (displayTxt != null)
                            {
                                text += displayTxt + "." + " ";              
                            }
                        }
                        text += s.getString("text"); 
                    }
                    speechText = text;
                    // An empty item is spoken as a single space; speak() also turns any text
                    // without letters or digits into " ".
                    if ( speechText.equals("") )
                    {
                        speechText = " ";                        
                    }
                    // Converts the item's position so it is measured from the top of the page now
                    // shown.
                    top = s.getInt("top");
                    top -= windowTop;
                    try
                    {
                        // With windowHeight 800, a first item at relative top 2000 gives 2000/800
                        // = 2 pages forward. Integer division rounds toward zero, so top −300
                        // gives 0 − 1 = −1 and top −1700 gives −2 − 1 = −3. A top exactly equal to
                        // windowHeight turns no page. A zero windowHeight throws in the division;
                        // the exception is caught, so no page turns.
                        if (nowSpeaking == 0) // first item may be several pages away
                        {
                            if (top > windowHeight)
                            {
                                numPagesToShift = top/windowHeight;
                            }
                            else
                            if (top < 0)
                            {
                                numPagesToShift = top/windowHeight - 1;
                            }                        
                        }
                        else
                        {
                            // Later items move at most one page in either direction, with no
                            // division.
                            if (top > windowHeight)
                            {
                                numPagesToShift = 1;
                            }
                            else
                            if (top < 0)
                            {
                                numPagesToShift = -1;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    Log.d("speakNextInQueue: numPagesToShift=" + numPagesToShift);
                    if (numPagesToShift != 0)
                    {
                        Log.d("sent message: WHAT_TURN_PAGE");
                        // arg1 carries the signed page count to the handler.
                        Message msg = handler.obtainMessage(EpubReader.WHAT_TURN_PAGE, numPagesToShift, 0); // turn page
                        handler.sendMessage(msg);
                    }
                    // Keeps later "top" values page-relative, e.g. a shift of 2 with height 800
                    // adds 1600.
                    windowTop += (windowHeight * numPagesToShift);
                    
                    // The last item gets the queueEmpty prefix, so its completion posts
                    // WHAT_SPEAK_NEXT instead of chaining. Because the text is part of the ID, IDs
                    // differ between items with different texts.
                    if (nowSpeaking == speechQueue.length() - 1) // last item in queue
                    {
                        speechParams = speechParamsQueueEmpty;
                        speechTextWithID = UtteranceIdQueueEmpty + speechText;
                        // This changes the shared static map, so later users of
                        // speechParamsQueueEmpty carry this ID too.
                        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechTextWithID);
                    }
                    else // there are still more items to speak.
                    {
                        speechParams = speechParamsQueueAvailable;
                        speechTextWithID = UtteranceIdQueueAvailable + speechText;
                        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechTextWithID);
                    }
                    // Each accepted state moves to its speaking counterpart, and that choice fixes
                    // how onUtteranceCompleted will react.
                    switch (fsmState)
                    {
                        case STATE_READY_TO_SPEAK:
                        {
                            fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL;
                            waitTillAudioBusy();
                            if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL)
                            {
                                // When a message is inserted, the state becomes
                                // STATE_SPEAKING_COMMENTS_MODE; its completion only goes silent,
                                // so reading does not move on by itself.
                                if (msgToInsert != null)
                                {
                                    fsmState = STATE_SPEAKING_COMMENTS_MODE;
                                }
                                else
                                {
                                    fsmState = STATE_SPEAKING;
                                }
                                if (speechText != null)
                                {
                                    if (!audioChannelAvailable)
                                    {
                                        gainAudioFocus();
                                    }
                                    speakStatus = speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                }
                            }
                            break;
                        }
                        // The completion of STATE_SPEAKING_PREVIOUS continues to the next item
                        // only in the reading master states, and only for a non-last item.
                        case STATE_FIND_PREVIOUS:
                        {
                            fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS;
                            waitTillAudioBusy();
                            if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS)
                            {
                                fsmState = STATE_SPEAKING_PREVIOUS;
                                if (speechText != null)
                                {
                                    if (!audioChannelAvailable)
                                    {
                                        gainAudioFocus();
                                    }
                                    speakStatus = speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                }
                            }
                            break;
                        }
                        case STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD:
                        {
                            waitTillAudioBusy();
                            if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_FINISHED_WORD)
                            {
                                fsmState = STATE_SPEAKING_FINISHED_WORD;
                                if (speechText != null)
                                {
                                    if (!audioChannelAvailable)
                                    {
                                        gainAudioFocus();
                                    }
                                    speakStatus = speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                }
                            }
                            break;
                        }
                        // A previous word ends in STATE_SILENT_FINISHED_WORD with no follow-up.
                        case STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS_WORD:
                        {
                            waitTillAudioBusy();
                            if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_PREVIOUS_WORD)
                            {
                                fsmState = STATE_SPEAKING_PREVIOUS_WORD;
                                if (speechText != null)
                                {
                                    if (!audioChannelAvailable)
                                    {
                                        gainAudioFocus();
                                    }
                                    speakStatus = speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                }
                            }                       
                            break;
                        }
                        // Its completion either moves on to the next item or posts WHAT_SPELLING
                        // after the last one.
                        case STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING:
                        {
                            waitTillAudioBusy();
                            if (fsmState == STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING)
                            {
                                fsmState = STATE_SPEAKING_SPELLING;
                                if (speechText != null)
                                {
                                    if (!audioChannelAvailable)
                                    {
                                        gainAudioFocus();
                                    }
                                    speakStatus = speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
                                }
                            }                       
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.w(ex);
                }
            }
            Log.d("speakStatus="+speakStatus);
        }
        // Returns 0 when the state is not accepted, init never finished, there is no queue or the
        // queue is exhausted. Otherwise it returns the pages already sent to the handler.
        return numPagesToShift;
    }
    
    /**
     * The body is empty, so callers go on at once.
     */
    public static void waitTillAudioBusy() 
    {
    }
    
    
    /*** This method is called when the sentence or word ID set by speak() call has been spoken. */
    @Override
    public void onUtteranceCompleted(String utteranceID) 
    {
        Log.d("onUtteranceCompleted-pre: " + utteranceID + ", fsmState=" + fsmState + ", speechTextWithID=" + speechTextWithID);
        switch (fsmState)
        {
            case STATE_SPEAKING: // continue with the next item in queue, if any.
                // Same monitor as stopSpeaking, so the match below cannot run in the middle of a
                // stop.
                synchronized (mTts)
                {
                    // The ID must equal speechTextWithID exactly, so a completion from an earlier
                    // item, or from one that was stopped, is ignored.
                    if ((speechTextWithID != null) && (utteranceID.equals(speechTextWithID))) // utterance ID set by [queueEmpty] speak() call marks end of queue.
                    {
                        if (utteranceID.startsWith(UtteranceIdQueueAvailable))  
                        {
                            fsmState = STATE_READY_TO_SPEAK;
                            // Chains from the callback: the next item is spoken with QUEUE_FLUSH,
                            // and its completion comes back here.
                            speakNextInQueue(windowHeight, null); 
                        }
                        else
                        if (utteranceID.startsWith(UtteranceIdQueueEmpty))
                        {
                            fsmState = STATE_READY_TO_SPEAK;
                            // Queue finished; the handler decides what is read next.
                            handler.sendEmptyMessage(EpubReader.WHAT_SPEAK_NEXT);
                        }
                    }
                }
                break;
                
            case STATE_SPEAKING_SPELLING:
                synchronized (mTts)
                {
                    if ((speechTextWithID != null) && (utteranceID.equals(speechTextWithID))) // utterance ID set by [queueEmpty] speak() call marks end of queue.
                    {
                        if (utteranceID.startsWith(UtteranceIdQueueAvailable))  
                        {
                            // WAIT_FOR_AUDIO_CHANNEL_SPELLING is one of the states
                            // speakNextInQueue accepts, and it turns the state back into
                            // STATE_SPEAKING_SPELLING, so spelling runs item after item.
                            fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING;
                            speakNextInQueue(windowHeight, null); 
                        }
                        else
                        if (utteranceID.startsWith(UtteranceIdQueueEmpty))
                        {
                            fsmState = STATE_WAIT_FOR_AUDIO_CHANNEL_SPELLING;
                            handler.sendEmptyMessage(EpubReader.WHAT_SPELLING);
                        }
                    }
                }
                break;
             
            case STATE_SPEAKING_FINISHED_WORD:
                fsmState = STATE_SILENT_FINISHED_WORD;
                // In select-speaking mode the master machine is reset, and the quick action menu
                // is shown only when Utils.talkbackServiceRunning is false.
                if (EpubReader.masterFSMState == EpubReader.MASTER_STATE_SELECT_SPEAKING) // master FSM is speaking
                {
                    EpubReader.resetMasterFSMState();
                    if (!Utils.talkbackServiceRunning)
                    {
                        handler.sendEmptyMessage(EpubReader.WHAT_SHOW_QUICKACTION_MENU);
                    }
                }
                break;
                
            case STATE_SPEAKING_PREVIOUS:
            case STATE_SPEAKING_SPELLING_FINISHED:
                // Goes silent first; the reading master states may switch to STATE_FIND_PREVIOUS
                // below to keep going.
                fsmState = STATE_SILENT;
                Log.d("onUtteranceCompleted:EpubReader.masterFSMState=" + EpubReader.masterFSMState);
                switch (EpubReader.masterFSMState)
                {
                    case EpubReader.MASTER_STATE_READING_SILENT:
                    case EpubReader.MASTER_STATE_READING_SPEAKING:
                        // Utterances from speakNoDisplay use speechParamsQueueEmpty, whose ID
                        // always starts with queueEmpty, so only a non-last queue item continues
                        // here.
                        if (utteranceID.startsWith(UtteranceIdQueueAvailable))  
                        {
                            fsmState = STATE_FIND_PREVIOUS;
                            speakNextInQueue(windowHeight, null); 
                        }
                        break;
                    case EpubReader.MASTER_STATE_SELECT_SPEAKING:
                    {
                        EpubReader.resetMasterFSMState();
                        handler.sendEmptyMessage(EpubReader.WHAT_CLEARHIGHLIGHT);
                        if (!Utils.talkbackServiceRunning)
                        {
                            handler.sendEmptyMessage(EpubReader.WHAT_SHOW_QUICKACTION_MENU);
                        }
                        break;
                    }
                }
                break;
                
            case STATE_SPEAKING_PREVIOUS_WORD:
                fsmState = STATE_SILENT_FINISHED_WORD;
                break;
                
            case STATE_SPEAKING_COMMENTS_MODE:
                // Comments mode stops after one item and waits for the caller.
                fsmState = STATE_SILENT_COMMENTS_MODE;
                break;   
                
            // States not listed above, such as STATE_SILENT, treat the ID as a handler message
            // code. announceMessage with what = 5 sets the ID "5", which posts message 5 here.
            // Non-numeric IDs throw NumberFormatException, which is ignored.
            default:
                try
                {
                    int msg = Integer.parseInt(utteranceID);
                    handler.sendEmptyMessage(msg);
                }
                catch (Exception ex)
                {
                    // ignore
                }
        }
    }
    
    public void announceMessage(String msg, boolean immediate, boolean chainToNextSpeech)
    {
        // what = 0 sets no numeric utterance ID, so no handler message is posted when the
        // announcement ends.
        announceMessage(msg, immediate, chainToNextSpeech, 0);
    }
    
    public void announceMessage(String msg, boolean immediate, boolean chainToNextSpeech, int what)
    {
        int queue;
        // Speaks or buffers only when chaining or when the machine is idle; otherwise the message
        // is dropped.
        if ((chainToNextSpeech) 
            || (isSilent()))
        {
            try
            {
                Log.d("announceMessage: msg="+msg);
                queue = TextToSpeech.QUEUE_ADD;
                // immediate flushes whatever the engine is saying; otherwise the message is added
                // after it.
                if (immediate) queue = TextToSpeech.QUEUE_FLUSH;
                synchronized (syncAnnounceMessage)
                {
                    // While not available (before init, in silent mode, after a failed init or
                    // after shutdown), messages are buffered. Only the success case of onInit
                    // replays them.
                    if (ttsAvailable == TTS_AVAILABLE)
                    {
                        if (!audioChannelAvailable)
                        {
                            gainAudioFocus();
                        }
                        if (mTts == null)
                        {
                            Log.d("mtts == null");                    
                        }
                        else
                        {
                            HashMap<String, String> params = null;
                            // A positive what wins over chainToNextSpeech and leaves
                            // speechTextWithID unchanged. Chaining instead sets speechTextWithID,
                            // so the STATE_SPEAKING completion matches and calls speakNextInQueue.
                            // With neither, params stays null and no utterance ID is set.
                            if (what > 0)
                            {
                                params = new HashMap<String, String>();
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ""+what);
                            }
                            else
                            if (chainToNextSpeech)
                            {
                                params = speechParamsQueueAvailable;
                                speechTextWithID = UtteranceIdQueueAvailable + msg;
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechTextWithID);
                            }                    
                            mTts.speak(msg, queue, params);
                        }
                    }
                    else
                    {
                        // Created lazily on the first buffered message.
                        if (announceMessageQueue == null)
                        {
                            announceMessageQueue = new Vector<String>();
                        }
                        announceMessageQueue.add(msg);
                    }
                }
            }
            catch (Exception ex)
            {
                
            }
        }
    }
    
    /* Remove any leading non-alphanumeric chars & run TTS speak command. */
    public int speak(String text, int queueMode, HashMap<String, String> params)
    {
        int status;
        // Stays " " if no letter or digit is found; e.g. "— Hello" becomes "Hello", and "..."
        // becomes " ".
        String s = " ";
        int len = text.length();
        char c;
        
        for (int i = 0; i < len; i++)
        {
            c = text.charAt(i);
            if (Character.isLetterOrDigit(c))
            {
                s = text.substring(i);
                break;
            }
        }
        Log.d("text=["+text+"]");
        // Returns the engine's status for queueing the text, not whether it has been spoken yet.
        status = mTts.speak(s, queueMode, params);
        return status;
    }
    
    public boolean isSilent()
    {
        // Only these three idle states allow announceMessage to speak without chaining.
        boolean silent = false;
        if ((fsmState == SpeechManager.STATE_SILENT) 
                || (fsmState == SpeechManager.STATE_SILENT_FINISHED_WORD)
                || (fsmState == SpeechManager.STATE_SILENT_COMMENTS_MODE))
        {
            silent = true;
        }
        return silent;
    }
    
  /** 
   * Get audio focus on audio change.
   */
  public AudioManager.OnAudioFocusChangeListener audioFocusChangelistener 
      = new AudioManager.OnAudioFocusChangeListener() 
  {
      @Override
      public void onAudioFocusChange(int focusChange) 
      {
          // Every loss kind clears the flag and AUDIOFOCUS_GAIN sets it; other values leave it
          // unchanged.
          switch (focusChange)
          {
            case AudioManager.AUDIOFOCUS_GAIN:
                      Log.d("AudioManager.AUDIOFOCUS_GAIN");
                      audioChannelAvailable = true;
                      break;

            case AudioManager.AUDIOFOCUS_LOSS:
                      Log.d("AudioManager.AUDIOFOCUS_LOSS");
                      audioChannelAvailable = false;
                      break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                      Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                      audioChannelAvailable = false;
                      break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                      Log.d("AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                      audioChannelAvailable = false;
                      break;

            default:
            break;
          }
      }
  };
}
