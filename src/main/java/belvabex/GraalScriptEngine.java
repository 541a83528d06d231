/*
 * Runs user JavaScript in a GraalVM polyglot context, using the lock, the scriptLoaded flag and
 * the callbacks map that come from ExclusiveMode. evalScript builds a fresh context from the
 * options, defines helper functions and Java type bindings, then runs the init script.
 * callFunction and evalExpression call into that context under the same lock. reset closes the
 * context and drops the cached sources. Compiled expression sources are cached per code string
 * until the next reset or reload.
 */
package belvabex;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

public final class GraalScriptEngine extends ExclusiveMode 
{
	private Context engine;
	/**
	 * Keyed by expression text. It is cleared whenever the context is rebuilt or closed.
	 */
	private final HashMap<String,Source> sourceCache = new HashMap<String,Source>();

	public GraalScriptEngine() throws ClassNotFoundException
	{
		// Loads the polyglot Context class up front, so construction throws ClassNotFoundException
		// when GraalVM is absent.
		Class.forName("org.graalvm.polyglot.Context");
	}

	@Override
	public final void reset()
	{
		// The closed context is kept in the field, so evalScript must build a new one before
		// further use. Under the lock, so a call running on another thread finishes first.
		synchronized(lock)
		{
			if(engine != null) engine.close();
			sourceCache.clear();
		}
	}

	@Override
	protected final void createContext(ArrayList<String> options)
	{
		// allowAllAccess lets scripts reach host Java classes, which the Java.type calls in the
		// helper script need.
		Context.Builder builder = Context.newBuilder("js")
			.allowAllAccess(true)
			.allowExperimentalOptions(true);
		for(int i=0;i<options.size();i++)
		{
			String opt = options.get(i);
			// Each option is split at its first '=': "a=b=c" gives key "a" and value "b=c".
			// Entries without '=' are skipped.
			int idx = opt.indexOf('=');
			if(idx != -1)
				builder.option(opt.substring(0,idx),opt.substring(idx+1));
		}
		engine = builder.build();
	}

	@Override
	public final void evalScript(String initFunc, ArrayList<String> options)
	{
		synchronized(lock)
		{
			// Cleared first, so callFunction does nothing while the script reloads. The lock is
			// held from here, so a call running on another thread finishes first.
			scriptLoaded = false;
			createContext(options);
			// Callbacks, cached sources, shared script data and timers all belong to the previous
			// script, so they are dropped before the new one runs.
			callbacks.clear();
			sourceCache.clear();
			BelvaBex.scriptData.clear();
			PGTimer.cancelAll();

			try
			{
				// define some helper methods for use in JavaScript
				engine.eval("js","function dec(a){return-1!=a.indexOf('/')?1/a.substring(a.indexOf('/')+1):a}");
				// convertDate expects "Y:M:D h:m:s". It splits on the space, then on colons, and
				// subtracts 1 from the month because JavaScript months start at zero.
				engine.eval("js","function convertDate(a){var b=a.split(' ');a=b[0].split(':');b=b[1].split(':');a=a.concat(b);return new Date(a[0],a[1]-1,a[2],a[3],a[4],a[5])};");
				// Binds the host API: Java types by name, JSI methods as globals, and wrappers
				// that turn JS functions into Runnables. pgcvt copies an array into a Java
				// String[] and falls back to the original value if that fails.
				engine.eval("js","var JSI = Java.type('belvabex.JSInterface');" +
					"var Timer = Java.type('belvabex.PGTimer');" +
					"var R = Java.extend(Java.type('java.lang.Runnable'));"+
					"var JSQueryPainter = Java.type('belvabex.JSQueryPainter');" +
					"var PGCanvas = Java.type('belvabex.PGCanvas');" +
					"var JSImagePainter = Java.type('belvabex.JSImagePainter');"+
					"var CachingPainter = Java.type('belvabex.CachingPainter');" +
					"var PainterProps = Java.type('belvabex.PainterProps');" +
					"function javaDate(d){return new java.util.Date(d.getFullYear() - 1900, d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds() );}"+
					"function elapsedTime(d1, d2){return JSI.elapsedTime(javaDate(d1), javaDate(d2));}"+
					"function runnable(f){if(f == null)return null;return new R({run: f});}"+
					"function background(f1,f2){JSI.background(runnable(f1), runnable(f2));}"+
					"getNodes = JSI.getNodes;"+
					"selectNode = JSI.selectNode;"+
					"function buildTree(useCatalog, f){JSI.buildTree(useCatalog, runnable(f));}"+
					"showMessage = JSI.showMessage;"+
					"request = JSI.requestCallback;"+
					"getMap = JSI.getMap;"+
					"setExtensions = JSI.setExtensions;"+
					"function setPainter(f, id){if(f == null){JSI.setPainter(null, id);}else{JSI.setPainter(f, id);}}"+
					"getTagValue = JSI.getTagValue;"+
					"getExifData = JSI.getExifData;"+
					"setPanelImage = JSI.setPanelImage;"+
					"getPanelImage = JSI.getPanelImage;"+
					"getPanelImageProps = JSI.getPanelImageProps;"+
					"function setThumbnailPainter(f){if(f == null){JSI.setThumbnailPainter(null);}else{JSI.setThumbnailPainter(f);}}"+
					"function setPreviewPainter(f){if(f == null){JSI.setPreviewPainter(null);}else{JSI.setPreviewPainter(f);}}"+
					"function addMenuCommand(l,f,m){if(m==undefined){JSI.addCommand(l, f, 'undefined');}else{JSI.addCommand(l,f,m);}}"+
					"function addUserCommand(l,f,m){if(m==undefined){JSI.addUserCommand(l,f,'undefined');}else{JSI.addUserCommand(l, f, m);}}"+
					"clearConsole = JSI.clearConsole;"+
					"function execExifTool(s){return JSI.execExifTool(pgcvt(s));}"+
					"function execCommand(d, s){return JSI.execCommand(d,pgcvt(s));}"+
					"function pgcvt(a){var b;try{b=new (Java.type('java.lang.String[]'))(a.length);for(var c=0;c<a.length;c++)b[c]=a[c]}catch(d){b=a}return b;}"+
					"xzCompress = JSI.xzCompress;"+
					"xzDecompress = JSI.xzDecompress;"+
					"function setScanDirs(b, a){JSI.setScanDirs(b, pgcvt(a));}"+
					"copyTree = JSI.copyTree;"+
					"importCatalog = JSI.importCatalog;"+
					"refreshFile = JSI.refreshFile;"+
					"setStatusText = JSI.setStatusText;"+
					"setTags = JSI.setTags;"+
					"addTreeFilter = JSI.addTreeFilter;"+
					"removeTreeFilter = JSI.removeTreeFilter;"+
					"registerCallback = JSI.registerGraalCallback;"+
					"var script_engine_name = 'graal.js';"+
					"var belvabex_version = 2.83;"+
					"loadPixelData = JSI.loadPixelData;"+
					"function pgEval(vars,vals,func){if(vars!=null){for(var i=0;i<vars.length;i++){eval('var '+vars[i]+' = '+JSON.stringify(String(vals[i])));}}return eval(func);}"+
					"readFromURL = JSI.readFromURL;");
					// Set before the init script runs, so calls it makes back into callFunction
					// while loading are not skipped. The lock is reentrant, so the same thread can
					// enter it again.
					scriptLoaded = true;
					engine.eval("js", initFunc);
	
					// scripts marked NOTTHREADSAFE run with a single thumbnail thread
					if(initFunc.indexOf("NOTTHREADSAFE") != -1)
						ThumbnailPanel.getInstance().setThreadCount(1);
					else
						ThumbnailPanel.getInstance().setThreadCount(4);

			}
			catch (Exception ex)
			{
				// report the error to the user
				EventQueue.invokeLater(new InitErrorDialog());
				// printStackTrace writes to standard error. The dialog points the user to the
				// console for these details.
				ex.printStackTrace();
			}
		}
	}
    
    @Override
    public final Object callFunction(String name, Object... args)
    {
		Object result = null;
		// With no script loaded, returns null without running anything, callbacks included.
		if(scriptLoaded)
		{
			synchronized(lock)
			{
				try
				{
					if(args.length == 0)
					{
						 Value action = engine.getBindings("js").getMember(name);
						// getMember gives null for an undefined name, so a missing function is
						// skipped and null is returned. as(Object.class) converts the result to a
						// host value.
						if(action != null)
							result = action.execute().as(Object.class);
					}
					else
					{
						Value action = engine.getBindings("js").getMember(name);
						if(action != null)
							result = action.execute(args).as(Object.class);
					}
				}
				catch (Exception ex) {System.out.println(name);ex.printStackTrace();}

				// Callbacks registered under this name run after the script function with the same
				// args, even when that function threw or was absent.
				if(callbacks.containsKey(name)) {
						for(Callback callback : callbacks.get(name))
						{
							callback.execute(args);
						}
				}
			}
		}
		return result;
	}

	@Override
	public final Object evalExpression(String[] bindings, String[] values, String code)
	{
        synchronized(lock)
        {
			try{
				// Each binding becomes a JS global holding the matching string from values, so
				// values must be at least as long as bindings.
				if(bindings != null)
				{
					for(int i=0;i<bindings.length;i++)
						engine.getBindings("js").putMember(bindings[i],values[i]);
				}

				// Sources are cached by the code text, so an expression that repeats is not
				// rebuilt.
				Source src = sourceCache.get(code);
				Value result = null;
				if(src == null)
				{
					src = Source.newBuilder("js", code,null).cached(true).build();
					result = engine.eval(src);
					// A new source is cached only after it evaluates without throwing.
					sourceCache.put(code, src);
				}
				else
					result = engine.eval(src);

				return result.as(Object.class);
			}
			catch(Exception ex){		
				// Any failure, including a context that was never built, returns the string
				// "Script Error" instead of throwing.
				return "Script Error";
			}
		}
    }
}
