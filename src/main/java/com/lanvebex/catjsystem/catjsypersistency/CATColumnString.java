package com.lanvebex.catjsystem.catjsypersistency;

/**
 * A text column of at most getMaxLength() characters.
 */
public class CATColumnString extends CATColumn
{
   public CATColumnString(String name, int maxLength)
   {
      super(name);
      _maxLength = maxLength;
   }

   public int getMaxLength()
   {
      return _maxLength;
   }

   private int _maxLength;
}
