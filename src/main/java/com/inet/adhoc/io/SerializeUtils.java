package com.inet.adhoc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A collection of methods to serialize and deserialze objects.
 */
public class SerializeUtils
{

    /**
     * The name of the entry in the zipfile
     */
    public static final String ZIP_ENTRY_NAME = "zippedObject";

    /**
     * Zip the serializable object in to a byte array. Use the {@link #ZIP_ENTRY_NAME} as name of the entry in the zip
     * file.
     * 
     * @param serializable the serializable object.
     * @return the byte array
     * @throws IOException if an IO error occur
     */
    public static byte[] zipSerialzable( Serializable serializable ) throws IOException
    {
        // Null in gives null out, so callers need no separate check.
        if( serializable == null )
        {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream( baos );
        ZipEntry entry = new ZipEntry( ZIP_ENTRY_NAME );
        zos.putNextEntry( entry );
        // The object stream writes into the open zip entry.
        ObjectOutputStream oos = new ObjectOutputStream( zos ); //NOSONAR
        oos.writeObject( serializable );
        zos.closeEntry();
        // Closing the object stream also closes the zip stream, which writes the zip directory.
        // The bytes are read only after that point so the archive is complete.
        oos.close();
        zos.close();
        return baos.toByteArray();
    }

    /**
     * Unzip the content of the byte array to an object. the byte array does only contain a entry that fit to
     * {@link #ZIP_ENTRY_NAME}
     * 
     * @param data the zipped data
     * @return the object
     * @throws IOException if an IO error occur
     * @throws ClassNotFoundException if the class to deserialze the object is missing in the current classpath.
     */
    public static Object unzipSerializable( byte[] data ) throws IOException, ClassNotFoundException
    {
        if( data == null )
        {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        ZipInputStream zis = new ZipInputStream( bais );
        ZipEntry entry;
        // Entries with other names are skipped. If no entry matches, entry ends as null and the
        // method returns null.
        for( entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry() )
        {
            if( ZIP_ENTRY_NAME.equals( entry.getName() ) )
            {
                break;
            }
        }
        if( entry != null )
        {
            ObjectInputStream ois = new ObjectInputStream( zis ); //NOSONAR
            // Only the first object in the entry is read.
            return ois.readObject();
        }
        return null;
    }

}
