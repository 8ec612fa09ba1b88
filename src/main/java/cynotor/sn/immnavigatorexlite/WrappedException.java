/*
 * Checked exception that carries another exception as its cause.
 */
package cynotor.sn.immnavigatorexlite;

class WrappedException extends Exception {
    public WrappedException(Exception cause)
    {
      super(cause);
    }
  }
