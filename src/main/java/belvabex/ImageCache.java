package belvabex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * This class deals with image resources cached on disk.
 */
public final class ImageCache
{
    private static ImageCache instance;
    
    private ImageCache() {}
    
    /**
     * The images are "bucketed" by the hash code of their path.
     * @param dir
     * @param file
     * @return the cached image, or null if it is missing or unreadable
     */
    public static BufferedImage loadCachedImage( String dir, String file) {
        int hash;
        {
            StringBuilder key = new StringBuilder();
            key.append( dir);
            key.append( File.separator);
            key.append( file);
            hash = key.toString().hashCode();
        }
        
        // The low byte picks the first level and the next byte picks the second. Masking keeps
        // both in 0..255 even for a negative hash. For example, hash 0x12345678 gives "78" then
        // "56".
        int i = hash & 0xFF;
        int j = (hash >> 8) & 0xFF;
    
        File bucket = null;
        
        {
            StringBuilder bd = new StringBuilder();
            // cacheDir is prepended as it is, so it has to end with a separator itself.
            bd.append( BelvaBex.cacheDir);
            bd.append( String.format( "%02x", i));
            bd.append( File.separator);
            bd.append( String.format( "%02x", j));
            
            bucket = new File( bd.toString());
        }
        
        if( new File( bucket, file).exists())
        {
            BufferedImage img;
            try {
                // ImageIO.read returns null when no reader accepts the file, and any exception
                // also ends in null.
                img = ImageIO.read( new File( bucket, file));
                return img;
            } catch( Exception e) {
                return null;
            }
        }
        
        return null;
    }
    
    
        
    /**
     * Writes a thumbnail as JPEG into the bucket that loadCachedImage reads for the same dir and
     * file.
     */
    public static void saveCachedImage( String dir, String file, BufferedImage image) throws IOException {
        int hash = ( dir + File.separator + file).hashCode();
        File bucket = new File( BelvaBex.cacheDir + String.format( "%02x", hash & 0xFF)
                + File.separator + String.format( "%02x", (hash >> 8) & 0xFF));
        if( !bucket.isDirectory() && !bucket.mkdirs())
            throw new IOException( "Unable to create " + bucket);
        ImageIO.write( image, "jpg", new File( bucket, file));
    }

    /**
     * 
     * @return the shared instance
     */
    public static synchronized ImageCache getInstance() {
        if( instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }
}
