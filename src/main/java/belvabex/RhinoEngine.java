/*
 * Runs user JavaScript through Mozilla Rhino in one shared top-level scope. initialize must come
 * first: it resets commands, hooks, timers and the script cache, reads engine options and builds
 * the scope. It then defines the helper functions and JSI bridge names, marks the engine ready and
 * runs the injected start-up code. Each later call enters a Context with the saved optimization
 * level and language version and exits it in finally. callFunction calls a named global plus its
 * hooks, runCachedScript binds variables and runs compiled text kept by source, and
 * evaluateAwtCode runs code with java.awt and belvabex importable.
 */
package belvabex;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public final class RhinoEngine extends ExecutionLock implements ScriptExecutionLock
{
    /**
     * Built by initialize; callFunction, evaluateAwtCode and runCachedScript all use it, so
     * initialize has to run before them.
     */
    private Scriptable scope;
    private int langVersion;
    private int optLevel;
    /**
     * Maps a global function name to extra functions that callFunction runs after that global, in
     * the order added.
     */
    private HashMap<String, List<Function>> functionHooks;
    private final HashMap<String, Script> scriptCache;

    public RhinoEngine() {
        functionHooks = new HashMap<String, List<Function>>();
        scriptCache = new HashMap<String, Script>();
    }

    @Override
    public final void clear() {
        this.scriptCache.clear();
    }

    /**
     * Runs the code in the shared scope with java.awt and belvabex classes reachable by simple
     * name. Script errors reach the caller.
     */
    @Override
    public final void evaluateAwtCode(final String input) {
        // Each enter is paired with the exit in finally, so the Context is released even when the
        // script throws.
        final Context context = Context.enter();
        context.setOptimizationLevel(this.optLevel);
        context.setLanguageVersion(this.langVersion);
        try {
            // This var runs in the shared scope, so each call redefines the global awtimporter.
            String text = "var awtimporter = new JavaImporter(Packages.java.awt, Packages.belvabex);";
            text += "with(awtimporter){" + input + "}";
            context.evaluateString(this.scope, text, "", 1, null);
        }
        finally {
            Context.exit();
        }
    }

    @Override
    public final void initialize(final String inject, final ArrayList<String> list) {
        // ready stays false until the built-ins evaluate; if they throw it stays false, while an
        // error in the injected code alone leaves it true.
        super.ready = false;
        BelvaBex.commands.clear();
        this.functionHooks.clear();
        PGTimer.cancelAll();
        
        this.scriptCache.clear();
        
        // Defaults used when no option overrides them.
        this.optLevel = 1;
        this.langVersion = Context.VERSION_1_8;
        // Options look like "-optLevel=9" or "-defaultLang=170"; the part after '=' is parsed, so
        // "-optLevel=9" gives 9. Other options are skipped. A non-number throws
        // NumberFormatException, before the context is entered.
        for (String s : list) {
            final int index = s.indexOf('=');
            // A later option of the same kind replaces an earlier one, since the loop keeps the
            // last value parsed.
            if (s.startsWith("-optLevel")) this.optLevel = Integer.parseInt(s.substring(index + 1));
            else {
                if (!s.startsWith("-defaultLang")) continue;
                this.langVersion = Integer.parseInt(s.substring(index + 1));
            }
        }
        
        final Context context = Context.enter();
        context.setOptimizationLevel(this.optLevel);
        context.setLanguageVersion(this.langVersion);
        // initStandardObjects makes a new scope, so globals left by earlier scripts are gone after
        // initialize.
        this.scope = context.initStandardObjects();
        
        try {
            // Only the part after the slash is used: "1/250" gives 1/250 = 0.004 and "2/5" gives
            // 1/5 = 0.2, while text without a slash is returned unchanged.
            String jsString = "function dec(a){return-1!=a.indexOf('/')?1/a.substring(a.indexOf('/')+1):a}";
            context.evaluateString(this.scope, jsString, "", 1, null);
            // Splits the text at the space and at the colons into six fields for new Date, taking
            // one from the month because JavaScript months count from 0.
            jsString = "function convertDate(a){var b=a.split(' ');a=b[0].split(':');b=b[1].split(':');a=a.concat(b);return new Date(a[0],a[1]-1,a[2],a[3],a[4],a[5])};";
            context.evaluateString(this.scope, jsString, "", 1, null);

            // Start-up code is wrapped here but runs last, after ready is set, so it can call the
            // built-ins defined below.
            String s = "var awtimporter = new JavaImporter(Packages.java.awt, Packages.belvabex);";
            s += "with(awtimporter){" + inject + "}";
            // Built-ins are defined inside a with block over belvabex, so JSInterface and PGTimer
            // resolve by simple name. The assignments create global names.
            jsString = "var jsimporter = new JavaImporter(Packages.belvabex);";
            jsString += "with(jsimporter){";
            jsString += "var JSI = JSInterface;";
            jsString += "var Timer = PGTimer;";
            // Wraps a JavaScript function as a java.lang.Runnable; null stays null, so background
            // and buildTree can be given no callback.
            jsString += "function runnable(f){if(f == null)return null;return new java.lang.Runnable({run: f});}";
            jsString += "function background(f1,f2){JSI.background(runnable(f1), runnable(f2));}";
            // java.util.Date's deprecated constructor takes the year minus 1900 and a 0-based
            // month, which getMonth already gives.
            jsString += "function javaDate(d){return new java.util.Date(d.getFullYear() - 1900, d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds() );}";
            jsString += "function elapsedTime(d1, d2){return ''+JSI.elapsedTime(javaDate(d1), javaDate(d2));}";
            jsString += "getNodes = JSI.getNodes;";
            jsString += "selectNode = JSI.selectNode;";
            jsString += "function buildTree(useCatalog, f){JSI.buildTree(useCatalog, runnable(f));}";
            jsString += "showMessage = JSI.showMessage;";
            // With one argument it returns JSI.request's result; with two it registers a callback
            // and returns undefined.
            jsString += "function request(a, b){if(b===undefined){return JSI.request(a);}else{JSI.requestCallback(a,b);}}";
            jsString += "getMap = JSI.getMap;";
            jsString += "setExtensions = JSI.setExtensions;";
            jsString += "function setPainter(f, id){if(f == null){JSI.setPainter(null, id);}else{JSI.setPainter(f, id);}}";
            jsString += "getTagValue = JSI.getTagValue;";
            jsString += "getExifData = JSI.getExifData;";
            jsString += "setPanelImage = JSI.setPanelImage;";
            jsString += "getPanelImage = JSI.getPanelImage;";
            jsString += "getPanelImageProps = JSI.getPanelImageProps;";
            jsString += "showBrowser = JSI.showBrowser;";
            jsString += "function setThumbnailPainter(f){if(f == null){JSI.setThumbnailPainter(null);}else{JSI.setThumbnailPainter(f);}}";
            jsString += "function setPreviewPainter(f){if(f == null){JSI.setPreviewPainter(null);}else{JSI.setPreviewPainter(f);}}";
            jsString += "function addMenuCommand(l,f, m){JSI.addCommand(l, f, m);}";
            jsString += "function addUserCommand(l,f, m){JSI.addUserCommand(l, f, m);}";
            jsString += "clearConsole = JSI.clearConsole;";
            jsString += "function execExifTool(s){return JSI.execExifTool(pgcvt(s));}";
            jsString += "function execCommand(d, s){return JSI.execCommand(d,pgcvt(s));}";
            // Copies a JavaScript array into a new Java String[] of the same length; if building
            // that array throws, the input is returned unchanged.
            jsString += "function pgcvt(a){var b;try{b=new (Java.type('java.lang.String[]'))(a.length);for(var c=0;c<a.length;c++)b[c]=a[c]}catch(d){b=a}return b;}";
            jsString += "xzCompress = JSI.xzCompress;";
            jsString += "xzDecompress = JSI.xzDecompress;";
            jsString += "function setScanDirs(b, a){JSI.setScanDirs(b, pgcvt(a));}";
            jsString += "copyTree = JSI.copyTree;";
            jsString += "importCatalog = JSI.importCatalog;";
            jsString += "refreshFile = JSI.refreshFile;";
            jsString += "setStatusText = JSI.setStatusText;";
            jsString += "setTags = JSI.setTags;";
            jsString += "readFromURL = JSI.readFromURL;";
            jsString += "addTreeFilter = JSI.addTreeFilter;";
            jsString += "removeTreeFilter = JSI.removeTreeFilter;";
            jsString += "registerCallback = JSI.registerCallback;";
            jsString += "var script_engine_name = 'rhino';";
            jsString += "var belvabex_version = 2.83;";
            jsString += "evalJS = JSI.evalJS;";
            jsString += "loadPixelData = JSI.loadPixelData;";
            jsString += "function print(p){java.lang.System.out.println(p);}";
            jsString += "function load(a){a=1<a.indexOf(':')?readFromURL(a):readFromURL('file:///'+a);evalJS(a)};";
            // The lock is the single Class object of java.lang.Object, so every function wrapped
            // by sync shares one monitor.
            jsString += "function sync(f){var on = Packages.java.lang.Class.forName('java.lang.Object');return new Packages.org.mozilla.javascript.Synchronizer(f,on);}";
            jsString += "}";
            context.evaluateString(this.scope, jsString, "", 1, null);
            super.ready = true;
            context.evaluateString(this.scope, s, "", 1, null);
        }
        catch (Exception e) {
            // Errors from the built-ins or the start-up code are not rethrown; they print a stack
            // trace and queue an error dialog on the event thread.
            EventQueue.invokeLater(new ScriptErrorNotifier());
            e.printStackTrace();
        }
        finally {
            Context.exit();
        }
    }

    @Override
    public final void addFunctionHook(final String s, final Object o) {
        // A function already in the list, compared with equals, is not added twice; o must be a
        // Function or the cast throws ClassCastException.
        if (this.functionHooks.containsKey(s)) {
            final List<Function> list = this.functionHooks.get(s);
            final Iterator<Function> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(o)) return;
            }
            
            list.add((Function)o);
        }
        else {
            final ArrayList<Function> hooks = new ArrayList<Function>();
            hooks.add((Function)o);
            this.functionHooks.put(s, hooks);
        }
    }

    @Override
    public final Object callFunction(final String s, final Object... args) {
        Object o = null;
        final Context context = Context.enter();
        context.setOptimizationLevel(this.optLevel);
        context.setLanguageVersion(this.langVersion);
        try {
            // An unknown name returns Scriptable.NOT_FOUND, which is not a Function, so the call
            // is skipped but the hooks still run; only the global's result is returned.
            final Object value = this.scope.get(s, this.scope);
            if (value instanceof Function) o = ((Function)value).call(context, this.scope, this.scope, args);
            if (this.functionHooks.containsKey(s)) {
                final Iterator<Function> iterator = this.functionHooks.get(s).iterator();
                while (iterator.hasNext()) {
                    iterator.next().call(context, this.scope, this.scope, args);
                }
            }
        }
        finally {
            Context.exit();
        }
        return o;
    }

    @Override
    public final Object runCachedScript(final String[] names, final String[] values, final String source) {
        final Context context = Context.enter();
        context.setOptimizationLevel(this.optLevel);
        context.setLanguageVersion(this.langVersion);
        
        try {
            // Names and values pair by index, so values needs at least as many entries as names;
            // the bindings stay in the shared scope for later scripts.
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    this.scope.put(names[i], this.scope, values[i]);
                }
            }
            
            Script script;
            // Compiled once per source text, then reused until clear or initialize.
            if ((script = this.scriptCache.get(source)) == null) {
                script = context.compileString(source, "f", 1, null);
                this.scriptCache.put(source, script);
            }
            
            return script.exec(context, this.scope);
        }
        catch (Exception e) {
            return "Script Error";
        }
        finally {
            Context.exit();
        }
    }
}
