/**
 * Plays an XM module: it parses the headers, patterns and samples into parallel arrays, then mixes
 * 8-bit sample data into int output. The constructor copies the module bytes with padding and
 * calls load, which parses the module and delta-decodes the samples in place; it then builds the
 * interpolation and gain tables. playState starts at 1, so the first due tick sets the song to
 * order 0. Each process call mixes up to maxChunk samples for every channel from 8.8 fixed-point
 * positions and steps, then calls advanceTick. advanceTick paces ticks by adding samples times
 * tempo, reads a pattern row at each row start, and applies per-tick effects, envelopes and
 * arpeggio. It writes new steps and gains back through playNote, setChannelStep, setChannelVolume
 * and muteChannel for the next mix.
 */
public class ModPlayer implements SampleFilter
{
  /**
   * Read offset into the current pattern's packed data, relative to patternBase; it is reset to 0
   * whenever a new pattern is entered.
   */
  int dataPos;
  int patternIdx;
  int patternBase;
  int rowPos, songPos, tickInRow, sampleAccum;
  int reserved, fracTick;

  int[] channelNote;
  int[] envelopeActive, fadeoutLevel, keyHeld, envelopeTick;
  int[] channelSample, channelSlot, channelInstrument, channelBaseNote, channelPitch, fineDownMem,
        fineUpMem, pitchDownSpeed, slideUpMem, slideDownMem, targetPitch, pitchUpSpeed, portaSpeed,
        portaActive, vibratoActive, vibratoDepth, vibratoSpeed, vibratoPos, channelVolume, volDownMem,
        volUpMem, volSlideFlag, volSlideAmount;
  /**
   * Linear-interpolation weight tables indexed [frac][sample+128]: B scales the current sample by
   * (256-frac)/256 and A scales the next one by frac/256.
   */
  byte[][] volTableA, volTableB;
  /**
   * Gain table indexed [gain 0..63][value+128], holding value*gain, so mixing needs no multiply.
   */
  int[][]  rampTable;
  int arpStep, patternBreak, positionJump, tickSamples, sampleRate, maxChunk, nextRow, nextOrder,
      restart, volumeScale, globalVolume;
  /**
   * Per instrument and key (0..95), the global sample index to play, or -1 when the instrument has
   * no samples.
   */
  int[][] sampleMap;
  int[] fadeoutSpeed;
  int[][] envPos;
  int[] envLoopEnd, envLoopStart, envPointCount;
  int[][] envVal;
  int[] envSustain, envFlags;
  /**
   * Scratch mix for one chunk; channel 0 assigns each slot and the other channels add to it, so no
   * clearing is needed.
   */
  int[] mixBuffer;

  int effectCmd, effectParam, noteIndex, noteNumber, cmdByte, effectVolume, padA, padB;
  int[] orderTable, patternOffsets, patternRows;
  /**
   * 1 means start pending (the first due tick jumps to order 0), 2 means playing; any other value
   * makes advanceTick reset its counters and return.
   */
  int playState;
  /**
   * freqTable maps a period value 0..19999 to Hz; sample arrays are indexed by global sample
   * number.
   */
  int[] freqTable, sampleIs16bit, sampleOffset;
  byte[] sampleFineTune;
  int[] sampleLength, sampleLoopLen;
  byte[] sampleRelNote;
  int[] sampleVolume;
  int tempo, channelCount, linearFreq, instrumentCount, songLength, patternCount, ticksPerRow, channelIdx,
      periodTemp, freqTemp, breakRow;
  int[] sineTable;
  /**
   * Per-channel mixer state in 8.8 fixed point: position, step per output sample, end of playable
   * data and loop length; channelGainScaled already includes the global volume.
   */
  int[] loopEnd, loopStep, samplePosFixed, channelStep, channelGain, channelGainScaled;
  int pendingFlag;
  /**
   * Module copy with 1000 spare bytes; after load it holds the decoded 8-bit sample data that
   * process reads.
   */
  byte[] moduleData;

  int readUByte(byte[] data, int offset)
  {
    // Masks the signed byte to 0..255; for example, byte -1 gives 255.
    return data[offset] & 0xff;
  }

  int readInt32(byte[] data, int offset)
  {
    // Little-endian 32-bit read; for example, bytes 0x10 0x27 0x00 0x00 give 10000.
    return ((data[offset] &0xFF)) + ((data[offset+1] &0xFF)*256) + ((data[offset+2] &0xFF)*65536) +
        ((data[offset+3] &0xFF)*65536*256);
  }

  int readUInt16(byte[] data, int offset)
  {
    // Little-endian unsigned 16-bit read; for example, bytes 0x34 0x12 give 4660.
    return ((data[offset] &0xFF)) + ((data[offset+1] &0xFF)*256);
  }

  /**
   * Fills the lookup tables, clears channel state, then walks the XM layout in order: header,
   * patterns, instruments with their sample headers and data. Every offset depends on the sizes
   * read before it, so the steps cannot be reordered.
   */
  public void load(byte[] data)
  {
    // build period-to-frequency table
    for (int n = 0; n < 20000; n++)
      freqTable[n] = (int)(8363.0 * Math.pow(2.0, (4608 - n) / 768.0));

    // build sine table
    for (int n = 0; n < 68; n++)
      sineTable[n] = (int)(-2048.0 * Math.sin((double)n * 0.0923998));

    // reset all channel state
    for (int ch = 0; ch < 64; ch++)
    {
      // Clears effect memories and flags for all 64 channel slots; channelInstrument is set to -1
      // so that envelopes stay off until an instrument is triggered.
      volUpMem[ch] = 0;
      fineDownMem[ch] = 0;
      slideDownMem[ch] = 0;
      volDownMem[ch] = 0;
      fineUpMem[ch] = 0;
      slideUpMem[ch] = 0;
      volSlideAmount[ch] = 0;
      vibratoSpeed[ch] = 0;
      vibratoDepth[ch] = 0;
      vibratoPos[ch] = 0;
      vibratoActive[ch] = 0;
      pitchUpSpeed[ch] = 0;
      pitchDownSpeed[ch] = 0;
      targetPitch[ch] = 0;
      portaSpeed[ch] = 0;
      channelSample[ch] = 0;
      channelVolume[ch] = 0;
      channelPitch[ch] = 0;
      envelopeTick[ch] = 0;
      channelInstrument[ch] = -1;
      envelopeActive[ch] = 0;
      keyHeld[ch] = 0;
      fadeoutLevel[ch] = 0;
      portaActive[ch] = 0;
      volSlideFlag[ch] = 0;
    }

    // read XM header
    songLength = Math.min(readUInt16(data, 64), orderTable.length);
    channelCount = Math.min(readUInt16(data, 68), channelStep.length);
    patternCount = Math.min(readUInt16(data, 70), patternOffsets.length);
    instrumentCount = Math.min(readUInt16(data, 72), sampleMap.length);
    // Bit 0 of this flags word selects linear frequencies; only linearFreq == 0 is tested, and
    // only to double the portamento speed.
    linearFreq = readUInt16(data, 74);
    ticksPerRow = readUInt16(data, 76);
    tempo = readUInt16(data, 78);

    // read order table
    for (int n = 0; n < songLength; n++)
      orderTable[n] = readUByte(data, n + 80);

    // The header-size field at offset 60 counts from offset 60 itself, so this is the absolute
    // offset of the first pattern header.
    int headerEnd = 60 + readInt32(data, 60);

    // read pattern headers
    int patternOffset = 0;
    for (int patternIdx = 0; patternIdx < patternCount; patternIdx++)
    {
      // Pattern header: header length at +0, row count at +5, packed data size at +7; the data
      // starts right after the header.
      patternRows[patternIdx] = readUInt16(data, headerEnd + patternOffset + 5);
      patternOffsets[patternIdx] = headerEnd + patternOffset + readInt32(data, headerEnd + patternOffset);
      // Skips header plus packed data to reach the next pattern, so patterns must be read in
      // order.
      patternOffset += readInt32(data, headerEnd + patternOffset)
          + readUInt16(data, headerEnd + patternOffset + 7);
    }

    // Instrument headers start where the last pattern ends.
    int sampleBase = headerEnd + patternOffset;
    int sampleHdrOff = 0;
    int sampleIdx = 0;

    // read instruments
    for (int ins = 0; ins < instrumentCount; ins++)
    {
      // Instrument header: size at +0, sample count at +27, sample header size at +29, key map at
      // +33.
      int numSamples = readUInt16(data, sampleBase + sampleHdrOff + 27);

      for (int n = 0; n < 96; n++)
      {
        if (numSamples > 0)
          sampleMap[ins][n] = sampleIdx + readUByte(data, sampleBase + sampleHdrOff + 33 + n);
        else
          sampleMap[ins][n] = -1;
      }

      // Volume envelope settings: point count, sustain, loop start and end, type flags (bit 0 on,
      // bit 1 sustain, bit 2 loop) and fadeout speed.
      envPointCount[ins] = readUByte(data, sampleBase + sampleHdrOff + 225);
      envSustain[ins] = readUByte(data, sampleBase + sampleHdrOff + 227);
      envLoopStart[ins] = readUByte(data, sampleBase + sampleHdrOff + 228);
      envLoopEnd[ins] = readUByte(data, sampleBase + sampleHdrOff + 229);
      envFlags[ins] = readUByte(data, sampleBase + sampleHdrOff + 233);
      fadeoutSpeed[ins] = readUInt16(data, sampleBase + sampleHdrOff + 239);

      for (int n = 0; n < 12; n++)
      {
        // Up to 12 envelope points, each an x (tick) and y (value) word, 4 bytes apart.
        envPos[ins][n] = readUInt16(data, sampleBase + sampleHdrOff + 129 + n * 4);
        envVal[ins][n] = readUInt16(data, sampleBase + sampleHdrOff + 131 + n * 4);
      }

      int stride = readInt32(data, sampleBase + sampleHdrOff + 29);
      // sampleHdrOff now points at the first sample header; sample data begins after all
      // numSamples headers.
      sampleHdrOff += readInt32(data, sampleBase + sampleHdrOff);
      int dataOffset = sampleHdrOff + stride * numSamples;

      for (int s = 0; s < numSamples; s++)
      {
        // Sample header: length +0, loop start +4, loop length +8, volume +12, finetune +13, type
        // +14, relative note +16.
        int flags = readUByte(data, sampleBase + sampleHdrOff + 14);

        if ((flags & 0x10) == 16)
          sampleIs16bit[sampleIdx] = 1;
        else
          sampleIs16bit[sampleIdx] = 0;

        // Without a loop, the whole length plays; with one, playback ends at loop start + loop
        // length and wraps back by loopLen.
        if ((flags & 3) == 0)
        {
          sampleLoopLen[sampleIdx] = 0;
          sampleLength[sampleIdx] = readInt32(data, sampleBase + sampleHdrOff);
        }
        else
        {
          sampleLength[sampleIdx] = readInt32(data, sampleBase + sampleHdrOff + 4)
              + readInt32(data, sampleBase + sampleHdrOff + 8);
          sampleLoopLen[sampleIdx] = readInt32(data, sampleBase + sampleHdrOff + 8);
        }

        sampleFineTune[sampleIdx] = data[sampleBase + sampleHdrOff + 13];
        sampleRelNote[sampleIdx] = (byte)(data[sampleBase + sampleHdrOff + 16] - 1);
        sampleVolume[sampleIdx] = readUByte(data, sampleBase + sampleHdrOff + 12);
        // Absolute offset of this sample's data; dataOffset then moves past its raw byte length.
        sampleOffset[sampleIdx] = sampleBase + dataOffset;

        if (sampleIs16bit[sampleIdx] == 1)
        {
          // Byte counts become frame counts for 16-bit data.
          sampleLength[sampleIdx] /= 2;
          sampleLoopLen[sampleIdx] /= 2;
        }

        dataOffset += readInt32(data, sampleBase + sampleHdrOff);
        sampleHdrOff += stride;
        sampleIdx++;
      }

      // delta-decode sample data (in-place)
      sampleIdx -= numSamples;
      for (int s = 0; s < numSamples; s++)
      {
        // Each sample is stored as deltas; prev carries the running sum from frame to frame.
        int prev = 0;
        for (int j = 0; j < sampleLength[sampleIdx]; j++)
        {
          int sum;
          if (sampleIs16bit[sampleIdx] == 0)
          {
            sum = data[(int)(sampleOffset[sampleIdx] + j)] + prev;
            // Writes half of the running 8-bit sum back in place.
            data[(int)(sampleOffset[sampleIdx] + j)] = (byte)((byte)sum / 2);
          }
          else
          {
            sum = readUInt16(data, (int)(sampleOffset[sampleIdx] + j * 2)) + prev;
            // For 16-bit data only the high byte of the running sum is kept, halved, and written
            // at j, so the result is packed 8-bit data at sampleOffset, as process expects.
            data[(int)(sampleOffset[sampleIdx] + j)] = (byte)((byte)(sum / 256) / 2);
          }
          prev = sum;
        }
        sampleIdx++;
        // After the decode, the next instrument header follows this instrument's sample data.
        sampleHdrOff = dataOffset;
      }
    }
  }

  /**
   * Mixes len samples into out[off..off+len) and then advances playback timing; always returns
   * len.
   */
  public int process(int[] out, int off, int len)
  {
    // Longer requests are split so that mixBuffer is only ever used for maxChunk samples and ticks
    // are checked at least once per chunk.
    if (len > maxChunk)
    {
      process(out, off, maxChunk);
      process(out, off + maxChunk, len - maxChunk);
      return len;
    }

    // Channel 0 initialises mixBuffer; channels are read from locals and their state is stored
    // back after the loop.
    int[] gainRamp = rampTable[channelGainScaled[0]];
    int pos = samplePosFixed[0];
    int step = channelStep[0];
    int end = loopEnd[0];
    int loopLen = loopStep[0];

    for (int k = 0; k < len; k++)
    {
      int frac = pos & 0xFF;
      int intPos = pos >> 8;
      byte nextByte = moduleData[intPos + 1];
      // Interpolates between the sample at intPos and the next one, then scales by gain. For
      // example, frac 64, samples 100 and -20, gain 32 give 75 + (-5) = 70, so the entry is 70*32
      // = 2240.
      mixBuffer[k] = gainRamp[volTableB[frac][(int)moduleData[intPos] + 128]
          + volTableA[frac][(int)moduleData[1 + intPos] + 128] + 128];
      // Past the end, an unlooped channel stops with its position parked on the last sample. A
      // looped one wraps by loopLen; for example, end 25600, loopLen 10240 and pos 25700 give 100
      // + 15360 = 15460.
      if ((pos += step) >= end)
      {
        if (loopLen == 0)
        {
          step = channelStep[0] = 0;
          pos = end - 1;
        }
        else
          pos = (pos - end) % loopLen + end - loopLen;
      }
    }
    samplePosFixed[0] = pos;

    // The other channels repeat the same mixing, adding into mixBuffer.
    for (int ch = 1; ch < channelCount; ch++)
    {
      gainRamp = rampTable[channelGainScaled[ch]];
      pos = samplePosFixed[ch];
      step = channelStep[ch];
      end = loopEnd[ch];
      loopLen = loopStep[ch];

      for (int k = 0; k < len; k++)
      {
        int frac2 = pos & 0xFF;
        int intPos2 = pos >> 8;
        mixBuffer[k] += gainRamp[volTableB[frac2][(int)moduleData[intPos2] + 128]
            + volTableA[frac2][(int)moduleData[1 + intPos2] + 128] + 128];
        if ((pos += step) >= end)
        {
          if (loopLen == 0)
          {
            step = channelStep[ch] = 0;
            pos = end - 1;
          }
          else
            pos = (pos - end) % loopLen + end - loopLen;
        }
      }
      samplePosFixed[ch] = pos;
    }

    // Copies the chunk to the caller's offset before advancing time, so a new row cannot alter
    // audio already mixed.
    for (int k = off; k < off + len; k++)
      out[k] = mixBuffer[k - off];

    advanceTick(len);
    return len;
  }

  /**
   * Saturates to the signed byte range; for example, 200 gives 127 and -300 gives -128.
   */
  public byte clampByte(int value)
  {
    if (value < -128)
      value = -128;
    else if (value > 127)
      value = 127;
    return (byte)value;
  }

  /**
   * Adds samples*tempo to sampleAccum; a tick is due once it reaches tickSamples (2.5*rate). At
   * 44100 Hz and tempo 125 that is every 882 samples. Tick 0 of a row parses the next row, later
   * ticks run continuous effects, and envelopes, global volume and arpeggio are updated on every
   * call.
   */
  public void advanceTick(int samples)
  {
    int envIdx = 0;

    if (playState != 1 && playState != 2)
    {
      sampleAccum = 0;
      fracTick = 0;
      tickInRow = 0;
      return;
    }

    // envIdx is only used by effect 21 to reach the channel's envelope.
    sampleAccum += samples * tempo;

    // advance song position
    if (tickInRow == 0 && sampleAccum >= tickSamples)
    {
      // The first due tick enters playback at order 0, row 0.
      if (playState == 1)
      {
        playState = 2;
        rowPos = songPos = 0;
        patternIdx = orderTable[songPos];
        patternBase = patternOffsets[patternIdx];
        dataPos = 0;
      }

      // A new pattern is entered when rows run out or a break or jump was requested on the
      // previous row.
      if (rowPos >= patternRows[patternIdx] || patternBreak == 1 || positionJump == 1)
      {
        if (positionJump == 1)
        {
          // A position jump reuses breakRow for the target order; a pending nextOrder overrides
          // both.
          songPos = breakRow;
          restart = 1;
        }
        else
          songPos = songPos + 1;

        if (nextOrder != -1)
        {
          songPos = nextOrder;
          nextOrder = -1;
        }

        // Past the last order, the song wraps to order 0 and restart is set.
        if (songPos >= songLength)
        {
          songPos = 0;
          restart = 1;
        }

        rowPos = 0;
        patternIdx = orderTable[songPos];
        patternBase = patternOffsets[patternIdx];
        dataPos = 0;

        // A nonzero nextRow makes this entry act as a break to that row.
        if (nextRow > 0)
        {
          patternBreak = 1;
          breakRow = nextRow;
          nextRow = 0;
        }

        if (patternBreak == 1)
        {
          // The break row is read as two decimal digits stored in nibbles; for example, 0x25 (37)
          // gives row 25.
          breakRow = breakRow / 16 * 10 + breakRow % 16;

          if (breakRow >= patternRows[patternIdx])
            breakRow = 0;

          rowPos = breakRow;

          // skip rows to break position
          for (int r = 0; r < breakRow; r++)
          {
            channelIdx = 0;
            while (channelIdx < channelCount)
            {
              cmdByte = moduleData[patternBase + dataPos] & 0xff;
              dataPos++;

              // Packed rows: a byte of 128 or more holds flags in its low bits for which fields
              // follow; any other byte is the note itself, so all five fields (31) are read.
              if (cmdByte < 128)
              {
                dataPos--;
                cmdByte = 31;
              }
              else
                cmdByte -= 128;

              if ((cmdByte & 1) == 1)
              {
                noteNumber = moduleData[patternBase + dataPos] & 0xff;
                dataPos++;
              }

              if ((cmdByte & 2) == 2)
              {
                noteIndex = (moduleData[patternBase + dataPos] & 0xff) - 1;
                dataPos++;
              }

              if ((cmdByte & 4) == 4)
              {
                effectVolume = (moduleData[patternBase + dataPos] & 0xff) - 16;
                dataPos++;
              }

              if ((cmdByte & 8) == 8)
              {
                effectCmd = moduleData[patternBase + dataPos] & 0xff;
                dataPos++;
              }

              if ((cmdByte & 0x10) == 16)
              {
                effectParam = moduleData[patternBase + dataPos] & 0xff;
                dataPos++;
              }

              channelIdx++;
            }
          }
        }

        // Clears the requests so that they act once.
        nextOrder = -1;
        patternBreak = 0;
        positionJump = 0;
      }

      rowPos++;
      // Restarts the arpeggio cycle at the base note on each row.
      arpStep = 0;

      // parse new row
      pendingFlag = 0;
      channelIdx = 0;
      while (channelIdx < channelCount)
      {
        // Defaults for each channel: -1 marks a field missing from the row; channelNote -1 means
        // no arpeggio.
        channelNote[channelIdx] = -1;
        noteNumber = -1;
        noteIndex = -1;
        effectVolume = -1;
        effectCmd = -1;
        effectParam = 0;

        cmdByte = moduleData[patternBase + dataPos] & 0xff;
        dataPos++;

        if (cmdByte < 128)
        {
          dataPos--;
          cmdByte = 31;
        }
        else
          cmdByte -= 128;

        if ((cmdByte & 1) == 1)
        {
          noteNumber = moduleData[patternBase + dataPos] & 0xff;
          dataPos++;
          // The last note and instrument are remembered so that later rows with only an instrument
          // can reuse the note.
          channelBaseNote[channelIdx] = noteNumber;
        }

        if ((cmdByte & 2) == 2)
        {
          noteIndex = (moduleData[patternBase + dataPos] & 0xff) - 1;
          dataPos++;
          channelSlot[channelIdx] = noteIndex;
        }

        if ((cmdByte & 4) == 4)
        {
          // The volume column is stored minus 16, so 0..64 set the volume directly and higher
          // values pick the column effects below.
          effectVolume = (moduleData[patternBase + dataPos] & 0xff) - 16;
          dataPos++;
        }

        if ((cmdByte & 8) == 8)
        {
          effectCmd = moduleData[patternBase + dataPos] & 0xff;
          dataPos++;
        }

        if ((cmdByte & 0x10) == 16)
        {
          effectParam = moduleData[patternBase + dataPos] & 0xff;
          dataPos++;
        }

        // Slide down per tick; for example, byte 0x63 gives 83 and an amount of -3. Flag 2 marks
        // it as set this row.
        if (effectVolume >= 80 && effectVolume < 96)
        {
          volSlideFlag[channelIdx] = 2;
          volSlideAmount[channelIdx] = 80 - effectVolume;
          effectVolume = -1;
        }

        if (effectVolume >= 96 && effectVolume < 112)
        {
          volSlideFlag[channelIdx] = 2;
          volSlideAmount[channelIdx] = effectVolume - 96;
          effectVolume = -1;
        }

        // Fine volume down applied once now, clamped to 0..63, using the channel's current volume.
        if (effectVolume >= 112 && effectVolume < 128)
        {
          effectVolume = channelVolume[channelIdx] - (effectVolume - 112);
          if (effectVolume < 0)
            effectVolume = 0;
          else if (effectVolume > 63)
            effectVolume = 63;
        }

        if (effectVolume >= 128 && effectVolume < 144)
        {
          effectVolume = channelVolume[channelIdx] + (effectVolume - 128);
          if (effectVolume < 0)
            effectVolume = 0;
          else if (effectVolume > 63)
            effectVolume = 63;
        }

        // Other column values are ignored.
        if (effectVolume >= 64)
          effectVolume = -1;

        if (effectCmd == 13)
        {
          patternBreak = 1;
          breakRow = effectParam;
        }

        // Effect 0 with a nonzero parameter is arpeggio; both nibbles are kept as the semitone
        // offsets.
        if (effectCmd <= 0 && effectParam != 0)
          channelNote[channelIdx] = effectParam & 0xff;

        // Values below 32 set ticks per row; larger values set the tempo used to pace ticks.
        if (effectCmd == 15)
        {
          if (effectParam < 32)
            ticksPerRow = effectParam;
          else
            tempo = effectParam;
        }

        if (effectCmd == 12)
          effectVolume = effectParam;

        if (effectCmd == 16)
          globalVolume = effectParam;

        // Extended effects fold the high nibble into the command; for example, E with 0xA3 becomes
        // 234 with parameter 3.
        if (effectCmd == 14)
        {
          effectCmd = effectCmd * 16 + effectParam / 16;
          effectParam &= 0xf;
        }

        // Note cut within the row is treated as a key off at the row start.
        if (effectCmd == 236 && effectParam < ticksPerRow)
          noteNumber = 97;

        if (effectCmd == 11)
        {
          positionJump = 1;
          breakRow = effectParam;
        }

        if (effectCmd == 20)
          noteNumber = 97;

        if (effectCmd == 21 && channelInstrument[channelIdx] >= 0)
        {
          envIdx = channelInstrument[channelIdx];
          envelopeTick[channelIdx] = effectParam;
          // Set envelope position, kept below the last point's tick so the envelope step still
          // finds a segment after it.
          if (envPointCount[envIdx] > 0 && envelopeTick[channelIdx] >= envPos[envIdx][envPointCount[envIdx] - 1])
            envelopeTick[channelIdx] = envPos[envIdx][envPointCount[envIdx] - 1] - 1;
        }

        // An instrument with no samples stops the note, as a key off does.
        if (noteIndex >= 0 && sampleMap[noteIndex][0] < 0)
          noteNumber = 97;

        // A triggered note restarts the envelope, holds the key and clears fadeout; at this point
        // noteIndex is still the instrument number.
        if (noteIndex >= 0 && noteNumber <= 96)
        {
          envelopeTick[channelIdx] = 0;
          keyHeld[channelIdx] = 1;
          fadeoutLevel[channelIdx] = 0;
        }

        // Tone portamento with an instrument but no volume takes the current sample's default
        // volume without retriggering.
        if (effectCmd == 3 && effectVolume < 0 && noteIndex != -1)
          effectVolume = sampleVolume[channelSample[channelIdx]];

        if (noteNumber == -1 && noteIndex != -1)
          noteNumber = channelBaseNote[channelIdx];

        // Triggers the note unless portamento is active; without an instrument it reuses the
        // channel's sample and volume.
        if (noteNumber >= 0 && noteNumber <= 96 && effectCmd != 3)
        {
          if (noteIndex == -1 && effectVolume < 0)
            effectVolume = channelVolume[channelIdx];

          if (noteIndex == -1)
            noteIndex = channelSample[channelIdx];
          else
          {
            channelInstrument[channelIdx] = noteIndex;
            // Key 0 and key 96 are clamped to key map slots 0 and 95.
            if (noteNumber < 96)
              noteIndex = sampleMap[noteIndex][noteNumber > 0 ? noteNumber - 1 : 0];
            else
              noteIndex = sampleMap[noteIndex][95];
          }

          if (effectVolume < 0)
            effectVolume = sampleVolume[noteIndex];

          // Period = 7680 - (note + relative note)*64 - finetune/2, so 768 units make an octave.
          // For example, note 49 with zero relative note and finetune gives 4544 and about 8860
          // Hz.
          periodTemp = 7680 - (noteNumber + sampleRelNote[noteIndex]) * 16 * 4
              - sampleFineTune[noteIndex] / 2;

          if (periodTemp < 0)
            periodTemp = 0;
          else if (periodTemp > 19999)
            periodTemp = 19999;

          targetPitch[channelIdx] = periodTemp;
          freqTemp = freqTable[periodTemp];

          channelSample[channelIdx] = noteIndex;
          channelVolume[channelIdx] = effectVolume;
          channelPitch[channelIdx] = periodTemp;

          int sOffset = sampleOffset[noteIndex];
          int sLength = sampleLength[noteIndex];

          // Sample offset effect: starts param*256 frames in; an offset beyond the sample leaves
          // zero length at the sample's end.
          if (effectCmd == 9)
          {
            if (effectParam * 256 > sampleLength[noteIndex])
            {
              sOffset = sOffset + sampleLength[noteIndex];
              sLength = 0;
            }
            else
            {
              sOffset = sOffset + effectParam * 256;
              sLength = sLength - effectParam * 256;
            }
          }

          // The 0..64 volume is scaled by volumeScale/64 and clamped to 63 in playNote; for
          // example, 20 becomes 40.
          playNote(channelIdx, sOffset, freqTemp, effectVolume * volumeScale / 64, sLength,
              sampleLoopLen[noteIndex]);
          vibratoPos[channelIdx] = 0;
        }
        else if (noteNumber > 96)
        {
          // Key off releases the key when an envelope runs, so fadeout starts; otherwise the
          // channel is muted unless it has arpeggio this row.
          if (envelopeActive[channelIdx] == 1)
            keyHeld[channelIdx] = 0;
          else if (channelNote[channelIdx] == -1)
            muteChannel(channelIdx);
        }
        else if (effectVolume >= 0)
        {
          setChannelVolume(channelIdx, effectVolume * volumeScale / 64);
          channelVolume[channelIdx] = effectVolume;
        }

        // handle portamento
        if (effectCmd == 3)
        {
          portaActive[channelIdx] = 1;

          if (noteNumber >= 0 && noteNumber <= 96)
          {
            noteIndex = channelSample[channelIdx];
            periodTemp = 7680 - (noteNumber + sampleRelNote[noteIndex]) * 16 * 4
                - sampleFineTune[noteIndex] / 2;

            if (periodTemp < 0)
              periodTemp = 0;
            else if (periodTemp > 19999)
              periodTemp = 19999;

            targetPitch[channelIdx] = periodTemp;
          }

          if (effectParam != 0)
          {
            portaSpeed[channelIdx] = effectParam;
            if (linearFreq == 0)
              portaSpeed[channelIdx] = portaSpeed[channelIdx] * 2;
          }
        }
        else if (effectCmd != 5)
          portaActive[channelIdx] = 0;

        // handle vibrato
        if (effectCmd == 4)
        {
          vibratoActive[channelIdx] = 1;
          if (effectParam / 16 > 0)
            vibratoSpeed[channelIdx] = effectParam / 16;
          if ((effectParam & 0xf) > 0)
            vibratoDepth[channelIdx] = effectParam & 0xf;
        }
        else if (effectCmd != 6)
        {
          // Leaving vibrato restores the unmodulated pitch, since vibrato writes the step without
          // changing channelPitch.
          if (vibratoActive[channelIdx] != 0)
          {
            freqTemp = freqTable[channelPitch[channelIdx]];
            setChannelStep(channelIdx, freqTemp);
          }
          vibratoPos[channelIdx] = 0;
          vibratoActive[channelIdx] = 0;
        }

        // handle volume slide
        if (effectCmd != 10 && effectCmd != 6 && effectCmd != 5)
        {
          // A volume-column slide (flag 2) lasts for this row only; effects 10, 6 and 5 slide by
          // high nibble minus low nibble, so 0x30 gives +3 and 0x05 gives -5.
          if (volSlideFlag[channelIdx] == 2)
            volSlideFlag[channelIdx] = 1;
          else
            volSlideFlag[channelIdx] = 0;
        }
        else
        {
          volSlideFlag[channelIdx] = 1;
          if (effectParam != 0)
            volSlideAmount[channelIdx] = (effectParam & 0xf0) / 16 - (effectParam & 0xf);
        }

        // Fine volume slides are applied once per row, with parameter 0 reusing the last amount.
        if (effectCmd == 234)
        {
          if (effectParam == 0)
            effectParam = volUpMem[channelIdx];
          else
            volUpMem[channelIdx] = effectParam;

          channelVolume[channelIdx] += effectParam;
          if (channelVolume[channelIdx] < 0)
            channelVolume[channelIdx] = 0;
          else if (channelVolume[channelIdx] > 63)
            channelVolume[channelIdx] = 63;

          setChannelVolume(channelIdx, channelVolume[channelIdx] * volumeScale / 64);
        }

        if (effectCmd == 235)
        {
          if (effectParam == 0)
            effectParam = volDownMem[channelIdx];
          else
            volDownMem[channelIdx] = effectParam;

          channelVolume[channelIdx] -= effectParam;
          if (channelVolume[channelIdx] < 0)
            channelVolume[channelIdx] = 0;
          else if (channelVolume[channelIdx] > 63)
            channelVolume[channelIdx] = 63;

          setChannelVolume(channelIdx, channelVolume[channelIdx] * volumeScale / 64);
        }

        // pitch up
        if (effectCmd == 1)
        {
          if (effectParam != 0)
            pitchUpSpeed[channelIdx] = effectParam;
        }
        else
          pitchUpSpeed[channelIdx] = 0;

        // pitch down
        if (effectCmd == 2)
        {
          if (effectParam != 0)
            pitchDownSpeed[channelIdx] = effectParam;
        }
        else
          pitchDownSpeed[channelIdx] = 0;

        // fine pitch up
        if (effectCmd == 225)
        {
          if (effectParam == 0)
            effectParam = fineDownMem[channelIdx];
          else
            fineDownMem[channelIdx] = effectParam;

          // Lower periods play higher, so subtracting param*4 raises the pitch; the clamp keeps
          // the value inside freqTable.
          channelPitch[channelIdx] -= effectParam * 4;
          if (channelPitch[channelIdx] < 0)
            channelPitch[channelIdx] = 0;
          else if (channelPitch[channelIdx] > 19999)
            channelPitch[channelIdx] = 19999;

          freqTemp = freqTable[channelPitch[channelIdx]];
          setChannelStep(channelIdx, freqTemp);
        }

        // fine pitch down
        if (effectCmd == 226)
        {
          if (effectParam == 0)
            effectParam = fineUpMem[channelIdx];
          else
            fineUpMem[channelIdx] = effectParam;

          channelPitch[channelIdx] += effectParam * 4;
          if (channelPitch[channelIdx] < 0)
            channelPitch[channelIdx] = 0;
          else if (channelPitch[channelIdx] > 19999)
            channelPitch[channelIdx] = 19999;

          freqTemp = freqTable[channelPitch[channelIdx]];
          setChannelStep(channelIdx, freqTemp);
        }

        // slide up/down
        if (effectCmd == 33)
        {
          if (effectParam / 16 == 1)
          {
            effectParam &= 0xf;
            if (effectParam == 0)
              effectParam = slideDownMem[channelIdx];
            else
              slideDownMem[channelIdx] = effectParam;

            channelPitch[channelIdx] -= effectParam;
            if (channelPitch[channelIdx] < 0)
              channelPitch[channelIdx] = 0;
            else if (channelPitch[channelIdx] > 19999)
              channelPitch[channelIdx] = 19999;

            freqTemp = freqTable[channelPitch[channelIdx]];
            setChannelStep(channelIdx, freqTemp);
          }
          else
          {
            effectParam &= 0xf;
            if (effectParam == 0)
              effectParam = slideUpMem[channelIdx];
            else
              slideUpMem[channelIdx] = effectParam;

            channelPitch[channelIdx] += effectParam;
            if (channelPitch[channelIdx] < 0)
              channelPitch[channelIdx] = 0;
            else if (channelPitch[channelIdx] > 19999)
              channelPitch[channelIdx] = 19999;

            freqTemp = freqTable[channelPitch[channelIdx]];
            setChannelStep(channelIdx, freqTemp);
          }
        }

        channelIdx++;
      }
    }

    // non-row-start effects (volume slide, vibrato, portamento)
    if (tickInRow > 0 && sampleAccum >= tickSamples)
    {
      channelIdx = 0;
      while (channelIdx < channelCount)
      {
        if (volSlideFlag[channelIdx] != 0)
        {
          channelVolume[channelIdx] += volSlideAmount[channelIdx];
          if (channelVolume[channelIdx] < 0)
            channelVolume[channelIdx] = 0;
          else if (channelVolume[channelIdx] > 63)
            channelVolume[channelIdx] = 63;

          setChannelVolume(channelIdx, channelVolume[channelIdx] * volumeScale / 64);
        }

        if (vibratoActive[channelIdx] == 1)
        {
          // Vibrato position wraps at the 68-entry table; for example, a table value of -1024 with
          // depth 8 shifts the period by -32.
          vibratoPos[channelIdx] = (vibratoPos[channelIdx] + vibratoSpeed[channelIdx]) % 68;
          int vibDelta = sineTable[vibratoPos[channelIdx]] * vibratoDepth[channelIdx] >> 8;
          periodTemp = channelPitch[channelIdx] + vibDelta;
          setChannelStep(channelIdx, freqTable[periodTemp]);
        }

        if (pitchUpSpeed[channelIdx] > 0)
        {
          channelPitch[channelIdx] -= pitchUpSpeed[channelIdx] * 4;
          if (channelPitch[channelIdx] < 0)
            channelPitch[channelIdx] = 0;
          else if (channelPitch[channelIdx] > 19999)
            channelPitch[channelIdx] = 19999;

          freqTemp = freqTable[channelPitch[channelIdx]];
          setChannelStep(channelIdx, freqTemp);
        }

        if (pitchDownSpeed[channelIdx] > 0)
        {
          channelPitch[channelIdx] += pitchDownSpeed[channelIdx] * 4;
          if (channelPitch[channelIdx] < 0)
            channelPitch[channelIdx] = 0;
          else if (channelPitch[channelIdx] > 19999)
            channelPitch[channelIdx] = 19999;

          freqTemp = freqTable[channelPitch[channelIdx]];
          setChannelStep(channelIdx, freqTemp);
        }

        if (portaActive[channelIdx] > 0)
        {
          // Portamento moves speed*4 period units toward the target per tick and stops exactly at
          // the target.
          if (channelPitch[channelIdx] < targetPitch[channelIdx])
          {
            channelPitch[channelIdx] += portaSpeed[channelIdx] * 4;
            if (channelPitch[channelIdx] > targetPitch[channelIdx])
              channelPitch[channelIdx] = targetPitch[channelIdx];
          }
          if (channelPitch[channelIdx] > targetPitch[channelIdx])
          {
            channelPitch[channelIdx] -= portaSpeed[channelIdx] * 4;
            if (channelPitch[channelIdx] < targetPitch[channelIdx])
              channelPitch[channelIdx] = targetPitch[channelIdx];
          }

          if (channelPitch[channelIdx] < 0)
            channelPitch[channelIdx] = 0;
          else if (channelPitch[channelIdx] > 19999)
            channelPitch[channelIdx] = 19999;

          freqTemp = freqTable[channelPitch[channelIdx]];
          setChannelStep(channelIdx, freqTemp);
        }

        channelIdx++;
      }
    }

    // envelope processing
    fracTick += 50;
    // Envelopes advance when fracTick crosses 64 (it gains 50 per call) or when a tick is due.
    if (fracTick >= 64 || sampleAccum >= tickSamples)
    {
      fracTick %= 64;

      channelIdx = 0;
      while (channelIdx < channelCount)
      {
        if (channelInstrument[channelIdx] >= 0
            && (envFlags[channelInstrument[channelIdx]] & 1) == 1)
        {
          envelopeActive[channelIdx] = 1;

          int inst = channelInstrument[channelIdx];
          int envP = envelopeTick[channelIdx];
          int seg = 0;
          // Finds the segment whose end point is at or after the current envelope tick.
          while (envPos[inst][seg + 1] < envP)
            seg++;

          int pStart = envPos[inst][seg];
          int pEnd = envPos[inst][seg + 1];
          int vStart = envVal[inst][seg];
          int vEnd = envVal[inst][seg + 1];

          if (pEnd == pStart)
            pEnd++;

          // Linear interpolation; for example, points (0,64) and (10,32) at tick 5 give 48.
          int val = ((pEnd - envP) * vStart + (envP - pStart) * vEnd) / (pEnd - pStart);
          // Fadeout lowers a 64-level multiplier by 1 per 500 units; the final volume is channel
          // volume * envelope * fade / 4096, so 40, 48 and 64 give 30.
          int vol = 64 - fadeoutLevel[channelIdx] / 500;
          if (vol < 0)
            vol = 0;

          effectVolume = channelVolume[channelIdx] * val * vol / 4096;
          setChannelVolume(channelIdx, effectVolume * volumeScale / 64);

          // The decrement before the increment below holds the envelope at the sustain point while
          // the key is held, and at the last point for good.
          if ((envFlags[inst] & 2) == 2 && keyHeld[channelIdx] == 1
              && envelopeTick[channelIdx] == envPos[inst][envSustain[inst]])
            envelopeTick[channelIdx]--;

          if (envelopeTick[channelIdx] == envPos[inst][envPointCount[inst] - 1])
            envelopeTick[channelIdx]--;

          if (keyHeld[channelIdx] == 0)
            fadeoutLevel[channelIdx] += fadeoutSpeed[inst];

          envelopeTick[channelIdx]++;

          // Looping jumps from the loop end point back to the loop start point.
          if ((envFlags[inst] & 4) == 4
              && envelopeTick[channelIdx] == envPos[inst][envLoopEnd[inst]])
            envelopeTick[channelIdx] = envPos[inst][envLoopStart[inst]];
        }
        else
          envelopeActive[channelIdx] = 0;

        channelIdx++;
      }
    }

    // apply global volume to channel gains
    for (int ch = 0; ch < channelCount; ch++)
      channelGainScaled[ch] = channelGain[ch] * globalVolume >> 6;

    // arpeggio effect
    int arpPhase = arpStep % 3;
    // arpStep advances once per call, so the base note, then plus the high nibble, then plus the
    // low nibble follow the call count.
    arpStep = arpStep + 1;

    for (int ch = 0; ch < channelCount; ch++)
    {
      int note = channelNote[ch];
      if (note == -1)
        continue;

      int baseNote = channelBaseNote[ch];
      // Stopped channels and invalid base notes are skipped; the period uses the same formula as
      // note triggering.
      if (channelStep[ch] == 0 || baseNote < 0 || baseNote > 96)
        continue;

      switch (arpPhase)
      {
        case 1: baseNote += (note >> 4) & 0xf; break;
        case 2: baseNote += note & 0xf; break;
      }

      int period = 7680 - (baseNote + sampleRelNote[channelSample[ch]]) * 16 * 4
          - sampleFineTune[channelSample[ch]] / 2;

      if (period < 0)
        period = 0;
      else if (period > 19999)
        period = 19999;

      setChannelStep(ch, freqTable[period]);
    }

    // advance tick counter
    if (sampleAccum >= tickSamples)
    {
      // Consumes one tick's worth and wraps tickInRow at ticksPerRow, which returns control to row
      // parsing.
      sampleAccum -= tickSamples;
      tickInRow++;
      if (tickInRow >= ticksPerRow)
        tickInRow = 0;
    }

    // If more than one tick is due, a call with zero samples handles the next one without adding
    // time.
    if (sampleAccum >= tickSamples)
      advanceTick(0);
  }

  public void setChannelStep(int channel, int hz)
  {
    // Step in 8.8 fixed point; for example, 8363 Hz at 44100 gives 48, about 0.19 frames per
    // output sample.
    channelStep[channel] = hz * 256 / sampleRate;
  }

  public void playNote(int i, int startPos, int freq, int vol, int len, int loopLen)
  {
    // Frequencies outside 1..340000 mute the channel instead of starting it.
    if (freq <= 0 || freq > 340000)
    {
      muteChannel(i);
      return;
    }
    if (vol < 0)
      vol = 0;
    else if (vol > 63)
      vol = 63;
    samplePosFixed[i] = startPos << 8;
    // Start, end and loop length are converted to 8.8 fixed point; + binds tighter than <<.
    loopEnd[i] = startPos + len << 8;
    loopStep[i] = loopLen << 8;
    channelGain[i] = vol;
    channelStep[i] = freq * 256 / sampleRate;
  }

  /**
   * Sets the raw gain clamped to 0..63; advanceTick applies the global volume.
   */
  public void setChannelVolume(int i, int vol)
  {
    if (vol < 0)
      vol = 0;
    else if (vol > 63)
      vol = 63;
    channelGain[i] = vol;
  }

  public void muteChannel(int i)
  {
    // A zero step freezes the position and skips the channel in arpeggio; it keeps mixing its
    // current sample value at its gain.
    channelStep[i] = 0;
  }

  public ModPlayer(byte[] data, int rate)
  {
    sampleRate = rate;
    // A tick is due after tickSamples/tempo output samples; maxChunk limits each mix to 1/50 s.
    tickSamples = sampleRate * 2 + sampleRate/2;
    maxChunk = sampleRate / 50;
    mixBuffer = new int[16000];
    patternRows = new int[256];
    sampleLength = new int[256];
    sampleVolume = new int[256];
    sampleLoopLen = new int[256];
    orderTable = new int[256];
    sampleIs16bit = new int[256];
    sampleRelNote = new byte[256];
    sampleFineTune = new byte[256];
    freqTable = new int[20000];
    sineTable = new int[68];
    channelVolume = new int[64];
    channelPitch = new int[64];
    channelSample = new int[64];
    channelInstrument = new int[64];
    nextOrder = -1;
    patternOffsets = new int[256];
    sampleOffset = new int[256];
    volumeScale = 128;
    globalVolume = 64;
    volSlideAmount = new int[64];
    vibratoSpeed = new int[64];
    vibratoDepth = new int[64];
    vibratoPos = new int[64];
    vibratoActive = new int[64];
    volUpMem = new int[64];
    fineDownMem = new int[64];
    slideDownMem = new int[64];
    volDownMem = new int[64];
    fineUpMem = new int[64];
    slideUpMem = new int[64];
    pitchUpSpeed = new int[64];
    pitchDownSpeed = new int[64];
    targetPitch = new int[64];
    portaSpeed = new int[64];
    envelopeTick = new int[64];
    envelopeActive = new int[64];
    keyHeld = new int[64];
    fadeoutLevel = new int[64];
    portaActive = new int[64];
    volSlideFlag = new int[64];
    channelBaseNote = new int[64];
    channelSlot = new int[64];
    channelNote = new int[64];
    envPointCount = new int[256];
    envSustain = new int[256];
    envLoopStart = new int[256];
    envLoopEnd = new int[256];
    envPos = new int[256][12];
    envVal = new int[256][12];
    envFlags = new int[256];
    fadeoutSpeed = new int[256];
    rampTable = new int[64][256];
    sampleMap = new int[256][96];
    volTableB = new byte[256][256];
    volTableA = new byte[256][256];
    samplePosFixed = new int[32];
    channelGain = new int[32];
    channelGainScaled = new int[32];
    channelStep = new int[32];
    loopStep = new int[32];
    loopEnd = new int[32];
    arpStep = 0;
    pendingFlag = 0;
    reserved = 0;
    // The spare bytes let the mixer read intPos + 1 past a sample that ends the data and still
    // stay inside the array.
    moduleData = new byte[data.length + 1000];
    System.arraycopy(data, 0, moduleData, 0, data.length);
    // load decodes the copy in place, so moduleData must be filled before it runs.
    load(moduleData);
    for (int v = 0; v < 256; v++)
      for (int j = -128; j < 127; j++)
      {
        volTableB[v][j + 128] = (byte)((256-v) * j / 256);
        volTableA[v][j + 128] = (byte)(v * j / 256);
      }
    for (int ch = 0; ch < 32; ch++)
    {
      samplePosFixed[ch] = 0;
      channelGain[ch] = 0;
      channelStep[ch] = 0;
      loopStep[ch] = 0;
      // With a zero step and an end of 10, an idle channel stays at position 0.
      loopEnd[ch] = 10;
    }
    for (int v = 0; v < 64; v++)
      for (int j = -128; j < 127; j++)
        rampTable[v][j + 128] = j * v;
    // The first due tick moves playback to order 0 of the song.
    playState = 1;
    restart = 0;
  }
}
