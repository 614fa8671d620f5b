import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A .b3d file is a PNG whose first four signature bytes are replaced by a two-byte length.
 */
public final class ImageConverter {
     public static void copyAsPng(InputStream inputStream, OutputStream outputStream) throws IOException{
               int value;
               // The two-byte length is replaced by the first four bytes of the PNG signature
               outputStream.write(new byte[]{(byte) 0x89, (byte) 'P' , (byte) 'N' , (byte) 'G'});
               inputStream.skip(2);
               while ( (value = inputStream.read()) != -1) {
                          outputStream.write(value);
                         }
              // Both streams are closed here, so callers must not reuse them.
              inputStream.close();
              outputStream.close();
              System.gc();
    }

    /**
     * The length is stored low byte first. A 1000-byte PNG gives 996 = 0x03E4, which is written as
     * E4 03. The input must be at most 65539 bytes so that size-4 fits in 16 bits.
     */
    public static void writeWithSize(InputStream inputStream, OutputStream outputStream , int size) throws IOException{
              int value;
              inputStream.skip(4);
              size-=4;  //  The skipped leading 4 bytes are not counted in the written length.
              // For non-negative sizes, size-((size>>8)<<8) equals size & 0xFF.
              outputStream.write(new byte[]{(byte) (size-((size>>8)<<8)), (byte) (size>>8)});

              while ( (value = inputStream.read()) != -1) {
                            outputStream.write(value);
                        }
              inputStream.close();
              outputStream.close();
              System.gc();
    }
}
