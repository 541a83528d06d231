package belvabex;

import java.awt.image.BufferedImage;

/**
 * Extends the <code>CachingPainter</code> to send
 * images to a Javascript function for processing.
 */
public abstract class JSQueryPainter extends CachingPainter{

    private final ScriptRunner scriptRunner;
    private final String functionName;
    
    /**
     * The helper scripts are added after the caller's scripts.
     */
    public JSQueryPainter(String jsFunctionName, String... jsPaths){
        this.functionName = jsFunctionName;
        //concatenated string containing the necessary helper scripts
        String initScript = 
            "var imageArray = null;\n" + 
            "var idx = 0;\n" +
            "function setImage(id, uarray){\n" + 
            "\tvar canvas = document.getElementById(id),\n" +
            "\tctx = canvas.getContext('2d');\n" + 
            "\tvar image = new ImageData(uarray, canvas.width, canvas.height);\n" +
            "\tctx.putImageData(image,0,0);\n" + //draw image starting at top-left corner
            "}\n" + 
            "function cleanUp(id){ var c=document.getElementById(id); imageArray = null; idx = 0; document.body.removeChild(c);}\n" +
            "function initArray(size){\n" + 
            "\timageArray = new Uint8ClampedArray(size);\n" + 
            "}\n" + 
            "function addToArray(ia, intEl){\n" +
            "\tfor(var i = 0; i < intEl.length; i++){\n" + 
            "\t\tia[idx++] = intEl[i];\n" + 
            "\t}\n" + 
            "}\n" + 
            "function createImage(id){\n" + 
            "\tsetImage(id, imageArray);\n" + 
            "}\n";
        
        scriptRunner = new ScriptRunner();
        for(String jsScript: jsPaths){
            scriptRunner.addScript(jsScript);
        }
        //append default scripts, needed to set the image
        scriptRunner.addScript(initScript);
    }
    
    public Object query(BufferedImage image) {
        //send the canvas id, the image and the Javascript function name to the query method
        return scriptRunner.runQuery("pgcanvas", image, functionName);
    }
}
