package nz.co.meldavia.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility class for serialising and unserialising {@link Serializable} objects.
 * 
 */
public class JSASerializationUtil {
    
    
    /**
     * Saves the {@link Serializable} object to the specified file, without
     * deleting the file first.
     * @param object The {@link Serializable} object.
     * @param context The context.
     * @param fileName The file name of the serialised file.  This must
     * have no {@code /} characters.
     * @throws IOException If anything goes wrong.
     * @throws IllegalArgumentException If {@code object == null || 
     * context == null || fileName == null}.
     * @see Context#openFileOutput(java.lang.String, int) 
     */
    public static void saveSerializableToFile(Serializable object, Context context,
            String fileName)
        throws IOException 
    {
        // Delegates with createNewFile = false, so the existing file is not deleted first.
        saveSerializableToFile(object, context, fileName, false);
    }

    
    /**
     * Saves the {@link Serializable} object to the specified file.
     * @param object The {@link Serializable} object.
     * @param context The context.
     * @param fileName The file name of the serialised file.  This must
     * have no {@code /} characters.
     * @param createNewFile If {@code true} then the existing file is deleted.
     * @throws IOException If anything goes wrong.
     * @throws IllegalArgumentException If {@code object == null || 
     * context == null || fileName == null}.
     * @see Context#openFileOutput(java.lang.String, int) 
     */
    public static void saveSerializableToFile(
            Serializable object, 
            Context context,
            String fileName, 
            boolean createNewFile)
        throws IOException 
    {
    
        if(object == null || context == null || fileName == null) throw new IllegalArgumentException();
        // Deleting first means nothing from the previous file is left behind.
        if(createNewFile) context.deleteFile(fileName);
        // MODE_PRIVATE truncates an existing file, so the delete above is not needed for a full
        // overwrite.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(object);
        // If writeObject throws, neither stream is closed here.
        fos.flush();
        os.close();
        fos.close();
    }
    
    
    /**
     * Tries to create the serialised object from the file.
     * @param context The context.  This cannot be {@code null}.
     * @param fileName The file name of the serialised file.  This must
     * have no {@code /} characters.
     * @return The deserialised object.
     * @throws IllegalArgumentException If {@code context == null || 
     * fileName == null}.
     * @throws IOException If anything goes wrong.
     * @throws ClassNotFoundException If there are errors making the
     * {@link Serializable} object type.
     */
    public static Serializable loadSerializableFromFile(Context context,
            String fileName) 
        throws IOException, ClassNotFoundException
    {
        
        if(context == null || fileName == null) throw new IllegalArgumentException();
        FileInputStream fis = context.openFileInput(fileName);
        ObjectInputStream is = new ObjectInputStream(fis);
        // Any non-Serializable object read back fails this cast with ClassCastException. If
        // reading throws, the streams stay open.
        Serializable outObj = (Serializable)is.readObject();
        is.close();
        fis.close();
        return outObj;
    }
    

    /**
     * Serialise and encode to a string.
     * @param serializableObj the object to serialised and encode.
     * @return the serialised and encode string.
     * @throws IOException If there are any errors during the serialisation and encoding.
     */
    @TargetApi(8)
    public static String toString( Serializable serializableObj ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( serializableObj );
        oos.close();
        // Base64.DEFAULT inserts line breaks into long output; fromString decodes with the same
        // flag.
        return new String( Base64.encode(baos.toByteArray(), Base64.DEFAULT ));
    }


    /**
     * Decode and deserialise a string.
     * @param serializedAndEncodeObj the object in string form to decode and deserialise.
     * @return the decoded and deserialised object.
     * @throws IOException If there are any errors during the decoding and deserialisation.
     * @throws ClassNotFoundException  If there are any errors making the {@link Serializable} object type.
     */
    @TargetApi(8)
    public static Serializable fromString( String serializedAndEncodeObj ) throws IOException, ClassNotFoundException {
        // Malformed Base64 makes decode throw IllegalArgumentException rather than IOException.
        byte [] data = Base64.decode( serializedAndEncodeObj, Base64.DEFAULT  );
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream( data ) );
        Object o  = ois.readObject();
        ois.close();
        return (Serializable)o;
    }
}
