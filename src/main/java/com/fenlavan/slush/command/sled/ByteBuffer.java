/*
 * Keeps bytes in a backing array in which positions below endPosition are content and
 * currentPosition is a cursor held between 0 and endPosition. Inserts and appends shift the tail
 * and grow the array through increaseBuffer. A backspace passed to a single-character method
 * deletes a byte instead of storing one. Callers take the result as a trimmed String, a copied
 * byte array or a direct write to an OutputStream.
 */
package com.fenlavan.slush.command.sled;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Growable byte buffer with an edit cursor, similar to StringBuffer but
 * holding byte data.
 */
public class ByteBuffer
{
    public static final int RIGHT = 0, LEFT = 1;

    byte[] buffer;
    /**
     * BUFFER_LENGTH is the initial capacity and also the extra room added on every growth.
     */
    int currentPosition, endPosition, BUFFER_LENGTH;

    public ByteBuffer()
    {
        this(50);
    }

    public ByteBuffer(int size)
    {
        BUFFER_LENGTH = size;
        buffer = new byte[BUFFER_LENGTH];
        currentPosition = 0;
        endPosition = 0;
    }

    public int length()
    {
        return endPosition;
    }

    public void setCharAt(int here, char toThis)
    {
        buffer[here] = (byte) toThis;
    }

    public int indexOf(char ch)
    {
        for (int ii = 0; ii < endPosition; ii++)
        {
            if (buffer[ii] == ch)
            {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Steps the cursor one place and clamps it to 0..endPosition, so moving left at the start or
     * right at the end does nothing.
     */
    public void movePosition(int direction)
    {
        if (direction == LEFT)
        {
            currentPosition--;
        }
        else if (direction == RIGHT)
        {
            currentPosition++;
        }
        if (currentPosition > endPosition)
        {
            currentPosition = endPosition;
        }
        else if (currentPosition < 0)
        {
            currentPosition = 0;
        }
    }

    /** for single insert **/
    public void insert(char insertThis)
    {
        if (insertThis == '\b')
        {
            backspace();
            return;
        }
        increaseBuffer(1);

        if (currentPosition < endPosition)
        {
            System.arraycopy(buffer, currentPosition, buffer, currentPosition + 1, endPosition - currentPosition);
        }
        // Each char is narrowed to its low byte.
        buffer[currentPosition] = (byte) insertThis;
        currentPosition++;
        endPosition++;
    }

    /** for single insert **/
    public void insert(int here, char insertThis)
    {
        // Putting the cursor just past here makes a backspace remove the byte at here: with abc,
        // insert(1, '\b') deletes b and leaves ac.
        currentPosition = here + 1;
        if (insertThis == '\b')
        {
            backspace();
            return;
        }
        increaseBuffer(1);

        if (here < endPosition)
        {
            System.arraycopy(buffer, here, buffer, here + 1, endPosition - here);
        }
        buffer[here] = (byte) insertThis;
        endPosition++;
        return;
    }

    /** for single append **/
    public void append(char appendThis)
    {
        // Moving the cursor to the end first makes a backspace delete the last byte.
        currentPosition = endPosition;
        if (appendThis == '\b')
        {
            backspace();
            return;
        }
        increaseBuffer(1);
        buffer[currentPosition] = (byte) appendThis;
        currentPosition++;
        endPosition++;
    }

    public void append(String appendThis)
    {
        int length = appendThis.length();
        increaseBuffer(length);
        // The deprecated getBytes form copies the low eight bits of each char straight into the
        // array at endPosition.
        appendThis.getBytes(0, length, buffer, endPosition);
        endPosition += length;
        currentPosition = endPosition;
    }

    public void insert(String str)
    {
        int len = str.length();
        increaseBuffer(len);
        if (currentPosition < endPosition)
        {
            System.arraycopy(buffer, currentPosition, buffer, currentPosition + len, endPosition - currentPosition);
        }
        str.getBytes(0, len, buffer, currentPosition);
        endPosition += len;
        currentPosition += len;
        return;
    }

    public void backspace()
    {
        movePosition(LEFT);
        delete();
    }

    public void delete()
    {
        if (currentPosition == endPosition)
        {
            return;
        }
        // Removes the byte under the cursor by shifting the tail one place left, and the cursor
        // stays where it is.
        System.arraycopy(buffer, currentPosition + 1, buffer, currentPosition, endPosition - currentPosition - 1);
        endPosition -= 1;
        return;
    }

    public String trimmedString()
    {
        int first, last;
        if (buffer.length > 0)
        {
            // Skips leading bytes at or below space, so with '  hi ' first is 2, last is 3 and the
            // result is hi. For empty or all-whitespace content, first reaches endPosition and the
            // result is empty.
            for (first = 0; first < buffer.length && buffer[first] <= ' '; first++)
            {
                if (first == endPosition)
                {
                    break; // empty array
                }
            }
            last = endPosition - 1;
            if (endPosition > first)
            { // skip when there is only whitespace
                for (last = endPosition - 1; buffer[last] <= ' '; last--)
                {
                    ;
                }
            }
            return (new String(buffer, first, last + 1 - first));
        }
        else
        {
            return ("");
        }
    }

    private void increaseBuffer(int count)
    {
        if (endPosition + count > buffer.length)
        {

            // Grows by the shortfall plus BUFFER_LENGTH, so a full 50-byte buffer that receives a
            // 10-byte string becomes 110 bytes.
            byte temp[] = new byte[buffer.length + BUFFER_LENGTH + count];
            System.arraycopy(buffer, 0, temp, 0, buffer.length);
            buffer = temp;
        }
    }

    /**
     * Moves only the end marker; bytes past it stay in the array but no longer count.
     */
    public void setLength(int len)
    {
        endPosition = len;
        if (currentPosition > len)
        { // the only time setLength acts as a moveCursor
            currentPosition = len;
        }
    }

    public void delFirstLine()
    {
        int index = indexOf('\n');
        if (index != -1)
        {
            if (endPosition > index)
            {
                // Removes the first line and its newline: a\nbc becomes bc, and a cursor at 3
                // moves to 1, while a cursor inside the removed line goes to 0.
                endPosition -= (index + 1); // \n
                System.arraycopy(buffer, index + 1, buffer, 0, endPosition);
                if (currentPosition > index)
                {
                    currentPosition -= (index + 1);
                }
                else
                {
                    currentPosition = 0;
                }
            }
            else
            {
                this.setLength(0);
            }
        }
    }

    public void writeTo(OutputStream out, int off)
    {
        writeTo(out, off, endPosition - off);
    }

    /**
     * Write failures are swallowed, so callers get no signal when out fails.
     */
    public void writeTo(OutputStream out, int off, int len)
    {
        try
        {
            out.write(buffer, off, len);
        }
        catch (IOException e)
        {}
    }

    public byte[] toByteArray()
    {
        // Copies only the content, not the spare capacity.
        byte[] ret = new byte[endPosition];
        for (int ii = 0; ii < ret.length; ii++)
        {
            ret[ii] = buffer[ii];
        }
        return ret;
    }

}
