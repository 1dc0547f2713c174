/*
 * Bundles many unrelated roles into one class, chosen by the integer kind: each constructor sets
 * kind and fills primary and secondary with the objects its role needs. Each interface or helper
 * method then casts those two fields to its own types, so an instance works only for the methods
 * that match the constructor that built it. Roles include a transport-stream program table reader,
 * item-animation record bookkeeping, a gzip wrapper for streaming content, a preference table
 * query and insert, an HTTP callback that posts results to the main handler, and a layout
 * constraint XML loader. No role shares state with another instance except through the objects
 * passed in.
 */
package app.support;

import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo;

import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import media.ProgramMapReader;
import androidx.media3.common.util.TimestampAdjuster;

import androidx.media3.extractor.ts.SectionReader;
import androidx.media3.extractor.ts.SectionPayloadReader;
import androidx.media3.extractor.ts.TsPayloadReader;
import section.TransportStreamParser;

import androidx.media3.extractor.ExtractorOutput;

import values.Spec;
import values.Specs;

import recycler.HolderRecord;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import androidx.media3.exoplayer.upstream.ParsingLoadable;

import androidx.media3.exoplayer.offline.FilterableManifest;

import inject.ValueProvider;

import store.ContextStore;
import store.StoreBackend;

import store.ContextHolder;

import wiring.Binding;

import padding.InsetsCallback;
import padding.PaddingBox;

import com.google.api.client.http.HttpEncoding;
import common.ResourceIds;

import streams.WrappedOutputStream;

import plist.Dictionary;

import app.core2.MainApplication;
import app.core2.AppUtils;
import app.analytics.SwitchTask;

import tasks.ConfigStore;
import app.analytics.DispatchTask;

import androidx.work.impl.model.Preference;

import androidx.collection.SimpleArrayMap;
import collection.SparseLongMap;
import collection.Tombstone;

import files.FileStore;

import androidx.room.RoomSQLiteQuery;

import constraint.ConstraintEntry;
import constraint.CustomAttributes;
import constraint.LayoutConstraints;

import pending.PendingTasks;

import solver.RowCache;
import solver.SolverEntry;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import ipc.CompatMessenger;

import requests.RequestConfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Choreographer;
import android.view.View;

import androidx.work.impl.WorkDatabase;

import com.google.android.gms.internal.measurement.zzo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.util.StreamingContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Multi-purpose holder: {@code kind} selects which of the implemented roles an instance plays,
 * and {@code primary} / {@code secondary} hold the state of that role.
 */
public class TaggedHolder implements SectionPayloadReader,
        OnApplyWindowInsetsListener, ParsingLoadable.Parser, ValueProvider,
        OnCompleteListener, StreamingContent,
        zzo, Callback
{
    /**
     * Role selector fixed at construction; toString switches on it, and every other method relies
     * on the caller having picked the matching constructor.
     */
    public final int kind;

    /**
     * Role-specific state, typed only by the casts in the methods that read it; null whenever the
     * chosen constructor does not set it.
     */
    public Object primary;
    public Object secondary;

    public TaggedHolder(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Generic constructor for roles whose two state objects are built elsewhere, such as the
     * insets listener, config lookup, marker file and manifest filter roles.
     */
    public TaggedHolder(Object primary, Object secondary, int kind){
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Stores a string first and an arbitrary value second, for roles such as zza and
     * createMarkerFile that read primary as a String.
     */
    public TaggedHolder(String name, int kind, Object value){
        this.kind = kind;
        primary = name;
        secondary = value;
    }

    /**
     * Kind 0: the database backs queryLongValue and insertInTransaction, and the adapter built on
     * that same database does the row inserts.
     */
    public TaggedHolder(WorkDatabase database){
        kind = 0;
        primary = database;
        secondary = new PreferenceInsertAdapter(database);
    }
    /**
     * Fills defaults per kind; any kind without its own case gets an empty HashMap, which
     * getUnmodifiableMap later snapshots.
     */
    public TaggedHolder(int kind)
    {
        this.kind = kind;
        switch(kind)
        {
            // Kind 9 holds the per-holder record map used by consumeInfo, setPostInfo and
            // clearPendingFlag, plus the sparse map that removeEntry scans.
            case 9:
            {
                primary = new SimpleArrayMap(0);
                secondary = new SparseLongMap();
            } break;
            case 12:
            {
                primary = new SparseIntArray();
                secondary = GoogleApiAvailabilityLight.getInstance();
            } break;
            case 15:
            {
                // Captures the choreographer and the looper of the constructing thread; myLooper
                // returns null on a thread without a looper.
                primary = Choreographer.getInstance();
                secondary = Looper.myLooper();
            } break;
            default:
            {
                primary = new HashMap<>();
            }
        }


    }

    /**
     * Kind 6 keeps the application-wide context instead of the given one, or null when the
     * argument is null.
     */
    public TaggedHolder(Context applicationContext) {
        kind = 6;
        primary =
                applicationContext == null
                ? null
                : applicationContext.getApplicationContext();
    }

    /**
     * Kind 20 stores the cache in secondary and leaves primary null, so toString prints an empty
     * bracket pair followed by null.
     */
    public TaggedHolder(RowCache rowCache) {
        kind = 20;
        this.secondary = rowCache;
    }

    /**
     * Kind 17 backs writeTo; the encoding must be non-null here, so the check in writeTo only
     * repeats this one.
     */
    public TaggedHolder(StreamingContent downstream, HttpEncoding encoding)
    {
        kind = 17;
        primary = downstream;
        secondary = Objects.requireNonNull(encoding);
    }

    /**
     * Kind 10 keeps exactly one of two messenger types, chosen by the binder's interface
     * descriptor; the other field is null, so callers test which one is set.
     */
    public TaggedHolder(IBinder binder) throws RemoteException
    {
        kind = 10;
        String descriptor = binder.getInterfaceDescriptor();
        if (Objects.equals(descriptor, "android.os.IMessenger")) {
            primary = new Messenger(binder);
            secondary = null;
        } else if (
                Objects.equals(
                        descriptor, "com.google.android.gms.iid.IMessengerCompat")) {
            primary = null;
            secondary = new CompatMessenger(binder);
        } else {
            // Any other descriptor, including null, is logged and turned into a RemoteException,
            // so no instance with neither messenger is ever built.
            Log.w(
                    "MessengerIpcClient",
                    "Invalid interface descriptor: " + descriptor);
            throw new RemoteException();
        }
    }

    /**
     * Kind 19 pairs the required config with a fresh empty set in secondary.
     */
    public TaggedHolder(RequestConfig config) {
        kind = 19;
        secondary = new HashSet<>();
        primary = Objects.requireNonNull(config);
    }

    /**
     * Kind 14 detects the development platform: a named string resource yields a platform label in
     * primary and that resource's text in secondary; otherwise a marker asset decides the second
     * label, and if neither is found both fields end up null.
     */
    public TaggedHolder(ContextSource strategy) {
        kind = 14;
        Context applicationContext = (Context) strategy.context;
        // Unity
        int resourceId =
                ResourceIds.find(applicationContext, "com.google.firebase.crashlytics.unity_version", "string");
        // ResourceIds.find returns 0 when the resource is missing, which moves the check on to the
        // asset test.
        if (resourceId != 0) {
            primary = "Unity";
            String unityVersion = applicationContext.getResources().getString(resourceId);
            secondary = unityVersion;
            String devPlatformProvider = String.format("Unity Editor version is: %s", unityVersion);
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", devPlatformProvider, null);
            }
        } else {
            // Flutter
            if (applicationContext.getAssets() != null) {
                boolean isFlutter;
                try {
                    // Opening the asset only serves as an existence test; any IOException, such as
                    // the file being absent, means the platform is not detected.
                    InputStream is = applicationContext.getAssets().open("flutter_assets/NOTICES.Z");
                    isFlutter = true;
                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    isFlutter= false;
                }
                if (isFlutter) {
                    primary= "Flutter";
                    secondary= null;
                    if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                        Log.v("FirebaseCrashlytics", "Development platform is: Flutter", null);
                    }
                    return;
                }
            }
            // Reached when there are no assets or the asset test failed.
            primary = null;
            secondary = null;
        }
    }

    /**
     * Kind 2 stores the resolved spec with the packet class array, kept as given.
     */
    public TaggedHolder(Spec spec, int[] packetClasses)
    {
        kind = 2;
        primary = Specs.resolve(spec);
        secondary = packetClasses;
    }

    public TaggedHolder(TransportStreamParser streamParser) {
        kind = 4;
        secondary = streamParser;
        // A 4-byte scratch buffer, one program-table entry wide, reused by consume for every
        // entry.
        primary = new ParsableBitArray(new byte[4], 4);
    }

    /**
     * Reads one constraint set from the parser's current position and stores it in the SparseArray
     * held in secondary, keyed by the first "id" attribute found; if no "id" attribute exists
     * nothing is stored.
     */
    public void loadConstraintSet(Context context, XmlResourceParser parser){
        int id = -1;

        LayoutConstraints constraintSet = new LayoutConstraints();
        boolean guideLine = false;

        int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if (attrName != null && attrValue != null && "id".equals(attrName)) {
                // For a value such as "@+id/title" the text after the slash, "title", is resolved
                // as an id resource name in the app package.
                if (attrValue.contains("/")) {
                    // look up the id name
                    String name = attrValue.substring(attrValue.indexOf('/') + 1);
                    id = context.getResources().getIdentifier(name, "id", context.getPackageName());
                } else {
                    id = -1;

                }
                // A value without a slash, such as "@12", is parsed from its second character on,
                // giving 12; a one-character value only logs an error and the id stays -1.
                if (id == -1) {
                    if (attrValue.length() > 1) {
                        id = Integer.parseInt(attrValue.substring(1));

                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id");
                    }
                }
                try {
                    // Parsing continues from wherever the parser already stands, not from the
                    // document start, and ends at END_DOCUMENT or at the closing constraintset
                    // tag.
                    int eventType = parser.getEventType();
                    ConstraintEntry constraint = null;
                    parser_end:
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                parser.getName();
                                break;
                            case XmlPullParser.START_TAG: {
                                final String tagName = parser.getName();
                                switch (tagName) {
                                    // Constraint, Guideline, Barrier and ConstraintOverride each
                                    // start a new entry; the child tags below add to the entry
                                    // currently open.
                                    case "Constraint":
                                        constraint = LayoutConstraints.fromAttributes(context, Xml.asAttributeSet(parser), false);
                                        break;

                                    // Child tags outside an open entry throw a RuntimeException
                                    // naming the parser line, which the catch blocks below do not
                                    // handle, so it leaves this method.
                                    case "CustomAttribute":
                                    case "CustomMethod":
                                        if (constraint != null) {
                                            CustomAttributes.parse(context, parser, constraint.customAttributes);
                                        } else {
                                            throw new RuntimeException(
                                                    "XML parser error must be within a Constraint "
                                                            + parser.getLineNumber());
                                        }
                                        break;
                                    case "Guideline":
                                        constraint = LayoutConstraints.fromAttributes(context, Xml.asAttributeSet(parser), guideLine);

                                        constraint.layout.isGuideline = true;

                                        break;

                                    case "Transform": {
                                        if (constraint != null) {
                                            constraint.transform.load(
                                                    context, Xml.asAttributeSet(parser));
                                        } else {
                                            throw new RuntimeException(
                                                    "XML parser error must be within a Constraint "
                                                            + parser.getLineNumber());
                                        }
                                        break;
                                    }
                                    case "PropertySet": {
                                        if (constraint != null) {
                                            constraint.properties.load(
                                                    context, Xml.asAttributeSet(parser));
                                        } else {
                                            throw new RuntimeException(
                                                    "XML parser error must be within a Constraint "
                                                            + parser.getLineNumber());
                                        }
                                        break;
                                    }
                                    case "Motion": {
                                        if (constraint != null) {
                                            constraint.motion.load(
                                                    context, Xml.asAttributeSet(parser));
                                        } else {
                                            throw new RuntimeException(
                                                    "XML parser error must be within a Constraint "
                                                            + parser.getLineNumber());
                                        }
                                        break;
                                    }
                                    case "Barrier": {
                                        constraint = LayoutConstraints.fromAttributes(context, Xml.asAttributeSet(parser), guideLine);
                                        // Helper type 1 marks the entry as a barrier.
                                        constraint.layout.helperType = 1;
                                        break;
                                    }
                                    case "Layout": {
                                        if (constraint != null) {
                                            constraint.layout.load(
                                                    context, Xml.asAttributeSet(parser));
                                        } else {
                                            throw new RuntimeException(
                                                    "XML parser error must be within a Constraint "
                                                            + parser.getLineNumber());
                                        }
                                        break;
                                    }
                                    case "ConstraintOverride": {
                                        // The override flag passed as true is the only difference
                                        // from a plain Constraint.
                                        constraint = LayoutConstraints.fromAttributes(context, Xml.asAttributeSet(parser), true);
                                        break;
                                    }
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: {
                                final String tagName = parser.getName();
                                // Tag names are compared in lower case with the root locale, so
                                // "Constraint" and "constraint" both close an entry.
                                String lowCaseTagName = tagName.toLowerCase(Locale.ROOT);
                                switch (lowCaseTagName) {
                                    case "constraintoverride":
                                    case "constraint":
                                    case "guideline": {
                                        // A finished entry is stored by its own view id; a later
                                        // entry with the same view id replaces the earlier one.
                                        constraintSet.entries.put(constraint.viewId, constraint);
                                        constraint = null;
                                        break;
                                    }
                                    // The labelled break leaves the whole event loop, not just
                                    // this switch.
                                    case "constraintset":
                                        break parser_end;
                                }
                                break;
                            }

                        }

                        eventType = parser.next();
                    }
                } catch (XmlPullParserException e) {
                    // Parser and I/O errors are only logged; the partly filled set is still stored
                    // under the id below.
                    Log.e("ConstraintSet", "Error parsing XML resource", e);
                } catch (IOException e) {
                    Log.e("ConstraintSet", "Error parsing XML resource", e);
                }

                ((SparseArray) secondary).put(id, constraintSet);
                return;
            }

        }
    }

    /**
     * Looks up the map for the namespace named by primary in the config store, then returns the
     * value for key, or null when the namespace or the key is missing.
     */
    @Override
    public String zza(String key) {
        final Map values = (Map) ((ConfigStore)secondary).values.get((String) primary);
        return values != null && values.containsKey(key)
                ? (String)values.get(key)
                : null;
    }

    /**
     * Builds a new store on each call from the bound target's context and whatever backend the
     * provider in secondary returns.
     */
    @Override
    public Object get() {
        return new ContextStore(((ContextHolder)((Binding)primary).target).context, (StoreBackend)((ValueProvider)secondary).get());
    }

    /**
     * Only kind 20 gets a custom form: nine strength values inside brackets, then the primary
     * object; other kinds use the default Object form.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 20: {
                String s = "[ ";
                if (this.primary != null) {
                    for (int i = 0; i < 9; i++) {
                        s += ((SolverEntry) primary).strengths[i] + " ";
                    }
                }
                s += "] " + this.primary;
                return s;
            }
            default: {
                return super.toString();
            }
        }
    }

    /**
     * Parses a transport-stream program association section: for each program it registers a
     * program map reader under that program's PID, counting each new one as pending.
     */
    @Override
    public void consume(ParsableByteArray sectionData) {
        TransportStreamParser streamParser=(TransportStreamParser)secondary;
        SparseArray formatMap=streamParser.readers;
        ParsableBitArray tsScratch=(ParsableBitArray) primary;
        // Accepts only sections whose first byte, the table id, is 0 and whose next byte has the
        // top bit set, the section syntax indicator; anything else is ignored.
        if ((sectionData.readUnsignedByte() != 0) || ((sectionData.readUnsignedByte() & 0x80) == 0))
        {
            return;
        }
        // Skips the rest of the header: the low section-length byte, two bytes of stream id, then
        // the version, section number and last section number bytes.
        sectionData.skipBytes(6);
        // Each program entry is 4 bytes, so for example 12 remaining bytes give 3 entries.
        int programCount = sectionData.bytesLeft() / 4;
        for (int i = 0; i < programCount; i++) {
            sectionData.readBytes(tsScratch.data, 0, 4);
            tsScratch.setPosition(0);
            // Entry layout: 16-bit program number, 3 reserved bits, then a 13-bit PID.
            int programNumber = tsScratch.readBits(16);
            tsScratch.skipBits(3);
            // Program number 0 names the network PID rather than a program map, so its 13 bits are
            // skipped and no reader is made.
            if (programNumber == 0) {
                tsScratch.skipBits(13);
            } else {
                int pid = tsScratch.readBits(13);

                // A PID that already has a reader is left alone, so repeated tables neither
                // replace readers nor raise the pending count twice.
                if (formatMap.get(pid) == null) {
                    SectionReader sectionReader = new SectionReader(new ProgramMapReader(streamParser, pid));
                    formatMap.put(pid, sectionReader);
                    streamParser.pendingProgramMaps++;
                }
            }
        }

        // Unless mode is 2, the reader at PID 0, where this table is carried, is removed from the
        // map after one table has been read.
        if (streamParser.mode != 2) {
            formatMap.remove(0);
        }

    }

    /**
     * Nothing to set up: this reader produces no tracks of its own.
     */
    @Override
    public void init(TimestampAdjuster timeOffsetTracker, ExtractorOutput outputSink, TsPayloadReader.TrackIdGenerator trackIdSource) {
    }

    /**
     * Hands the callback a copy of the initial padding so each insets pass starts from the
     * original values and cannot change the stored box.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        InsetsCallback callback = (InsetsCallback) primary;
        PaddingBox initialPadding = (PaddingBox) secondary;
        PaddingBox padding = new PaddingBox();
        padding.start = initialPadding.start;
        padding.top = initialPadding.top;
        padding.end = initialPadding.end;
        padding.bottom = initialPadding.bottom;
        return callback.apply(view, insets, padding);
    }

    // 4 = pre-layout info, 8 = post-layout info
    public ItemHolderInfo consumeInfo(ViewHolder key, int mask) {
        // Returns and clears one stage of the holder's stored animation info; a missing holder or
        // a clear flag gives null.
        SimpleArrayMap records = (SimpleArrayMap) primary;
        int index = records.indexOfKey(key);
        if (index < 0) {
            return null;
        } else {
            HolderRecord record = (HolderRecord) records.valueAt(index);
            if ((record != null) && ((record.flags & mask) != 0)) {
                // The flag bit is cleared before the mask is checked, so a mask other than 4 or 8,
                // such as 12, clears both bits and then throws.
                record.flags &= ~mask;
                ItemHolderInfo result;
                if (mask == 4) {
                    result = record.preInfo;
                } else if (mask == 8) {
                    result = record.postInfo;
                } else {
                    throw new IllegalArgumentException("Must provide flag PRE or POST");
                }

                // 0xc covers both stages; example: flags 12 with mask 4 leave 8 and keep the
                // record; a later call with mask 8 leaves 0, so the record is removed and returned
                // to the pool.
                if ((record.flags & 0xc) == 0) {
                    records.removeAt(index);
                    record.flags = 0;
                    record.preInfo = null;
                    record.postInfo = null;
                    HolderRecord.pool.release(record);
                }

                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Creates a pooled record on first use, then stores the post-layout info and sets flag 8
     * without touching the other bits.
     */
    public void setPostInfo(ViewHolder holder, ItemHolderInfo info) {
        HolderRecord record = (HolderRecord) ((SimpleArrayMap)primary).get(holder);
        if (record == null) {
            record = HolderRecord.obtain();
            ((SimpleArrayMap)primary).put(holder, record);
        }
        record.postInfo = info;
        record.flags |= 8;
    }

    /**
     * Clears bit 1 of an existing record; unknown holders are ignored.
     */
    public void clearPendingFlag(ViewHolder holder){
        HolderRecord record = (HolderRecord) ((SimpleArrayMap)primary).get(holder);
        if (record == null) {
            return;
        }
        record.flags &= ~1;
    }

    /**
     * Forgets a holder in both maps: the sparse map entry is tombstoned, and the record is
     * removed, reset and returned to the pool.
     */
    public void removeEntry(ViewHolder holder){
        SparseLongMap changedHolders =   ((SparseLongMap)secondary);
        // Scans from the end and stops at the first match, so at most one entry is marked.
        for (int searchIndex = changedHolders.size()-1; searchIndex >= 0; searchIndex--) {
            if (holder == changedHolders.itemAt(searchIndex)) {
                Object obj = changedHolders.values[searchIndex];
                // An entry already tombstoned is left as is, so the garbage flag is only set when
                // something new was deleted.
                if (obj != Tombstone.DELETED) {
                    changedHolders.values[searchIndex] = Tombstone.DELETED;
                    changedHolders.garbage = true; // set the garbage flag
                }
                break;
            }
        }
        // The record is reset before release so a pooled record carries no stale flags or info to
        // its next user.
        HolderRecord record = (HolderRecord) ((SimpleArrayMap)primary).remove(holder);
        if (record != null) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            HolderRecord.pool.release(record);
        }
    }

    /**
     * Creates an empty file named by the session id inside the store's root directory; I/O errors
     * are logged, not thrown, and an existing file is left as is.
     */
    public void createMarkerFile(){
        final String sessionId = (String)primary;
        try {
            FileStore fileStore = (FileStore) secondary;
            new File((File) fileStore.rootDir, sessionId).createNewFile();
        } catch (IOException e) {
            Log.e("FirebaseCrashlytics",  "Error creating marker: " + sessionId, e);
        }
    }
    /**
     * Returns the long value stored for key, or null when no row matches or the column is SQL
     * NULL.
     */
    public Long queryLongValue(String key){
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, key);
        final WorkDatabase __db = (WorkDatabase)primary;
        // Fails fast when called from a suspending transaction context, before any query runs.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement);
        try {
            final Long _result;
            // Only the first row is read.
            if (_cursor.moveToFirst()) {
                final Long _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Both the cursor and the pooled statement are released even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }
    /**
     * Inserts one preference row inside its own transaction; if the insert throws, endTransaction
     * runs without success having been marked, so the write is not committed.
     */
    public void insertInTransaction(Preference preference){
        final WorkDatabase __db = (WorkDatabase)primary;
        __db.assertNotSuspendingTransaction();
        // The insert runs between begin and end; success is marked only if the insert does not throw.
        __db.beginTransaction();
        try {
            ((PreferenceInsertAdapter)secondary).insert(preference);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
    /**
     * Network failures are posted to the main thread as task 11 with the I/O error.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        MainApplication.mainHandler.post(new SwitchTask(e, 11));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Failures go to SwitchTask 11, the Strava error report.
        try {
            // A null body makes body.string() throw a NullPointerException, which the outer catch
            // reports like any other exception.
            final ResponseBody body = response.body();
            try {
                // The whole body is read as text and parsed into a dictionary before the status
                // code is looked at.
                Dictionary reply = (Dictionary) AppUtils.parse(body.string());
                // Success needs both a 2xx status and a body with no "error" key; otherwise a
                // Strava error is posted instead.
                if (response.isSuccessful() && !reply.map.containsKey("error")) {
                    MainApplication.mainHandler.post(new DispatchTask(this, reply, 11, false));
                } else {
                    // The error text combines the reply's "message" entry with the HTTP status
                    // code, such as "text [401]".
                    MainApplication.mainHandler.post(new SwitchTask(new IOException(reply.getString("message") + " [" + response.code() + "]"), 11));
                }
            } catch (Throwable failure) {
                // On a parse failure the body is closed first, and any close error is attached as
                // suppressed before the original is rethrown.
                if (body != null) {
                    try {
                        body.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                }

                throw failure;
            }

            body.close();
        } catch (Exception error) {
            // Any exception from parsing, closing or posting is reported on the main thread as
            // task 11; Errors are not caught here.
            MainApplication.mainHandler.post(new SwitchTask(error, 11));
        }
    }

    /**
     * Stops tracking the completion source once its task finishes, removing it under the manager's
     * lock so concurrent users of the set stay consistent.
     */
    @Override
    public void onComplete(Task task) {
        PendingTasks manager=(PendingTasks)primary;
        TaskCompletionSource tcs=(TaskCompletionSource) secondary;
        synchronized (manager.lock) {
            manager.sources.remove(tcs);
        }

    }

    /**
     * Lazily builds one read-only snapshot of the HashMap in primary and caches it in secondary;
     * later changes to primary are not reflected, and synchronization makes concurrent first calls
     * share one snapshot.
     */
    public synchronized Map getUnmodifiableMap() {
        if (((Map)secondary) == null) {
            secondary = Collections.unmodifiableMap(new HashMap((HashMap) primary));
        }
        return (Map)secondary;
    }
    /**
     * Gzip-compresses the wrapped content as it streams to out, through a wrapper around out.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        HttpEncoding encoding = (HttpEncoding)secondary;
        StreamingContent content = (StreamingContent) primary;
        Objects.requireNonNull(encoding);
        WrappedOutputStream filteringOutputStream = new WrappedOutputStream(out);
        // The content writes into the compressor, which feeds the wrapper and then out.
        OutputStream gzipOutputStream = new GZIPOutputStream(filteringOutputStream);
        content.writeTo(gzipOutputStream);
        // Closing the gzip stream finishes the compressed data, writes the gzip trailer and closes
        // the wrapper beneath it.
        gzipOutputStream.close();
    }

    /**
     * Parses with the delegate parser in primary, then narrows the result to the filter list in
     * secondary.
     */
    @Override
    public FilterableManifest parse(Uri uri,  InputStream source) throws IOException {
        FilterableManifest manifest=
                (FilterableManifest) ((ParsingLoadable.Parser)primary).parse(uri,  source);
        List filters=((List)secondary);
        // A null or empty filter list returns the parsed manifest unchanged instead of a copy.
        if (filters == null || filters.isEmpty()) {
            return manifest;
        }

        // The copy keeps only the parts selected by the filter list; the original manifest is not
        // returned.
        return (FilterableManifest) manifest.copy( filters);
    }
}
