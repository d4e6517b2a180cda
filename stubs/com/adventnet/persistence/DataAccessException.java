// Stand-in for the host framework's persistence layer: the error of a failed database access.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
