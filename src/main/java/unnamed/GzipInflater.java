package unnamed;

import java.io.IOException;

public class GzipInflater
{

	private static byte[] input; // input byte array
	private static int inputPos; // current byte index
	private static int bitIndex; // current bit index
	private static int bitBuffer; // temp bits buffer
	private static byte[] output; // output byte array
	private static int outputPos; // current output array position
	private static byte[] lengthExtraBits;
	private static short[] lengthBase;
	private static byte[] distExtraBits;
	private static short[] distBase;
	private static byte[] codeLengthOrder;

	public static synchronized byte[] inflate(byte[] arr, int offset) throws IOException
	{
		try
		{
			input = arr;
			inputPos += offset;
			if (readBits(16) != 0x8b1f || readBits(8) != 8)
			{
				throw new IOException("Invalid GZIP format");
			}

			int flg = readBits(8);
			inputPos += 6; // Skip modification time, extra flags and OS indicator
			if ((flg & 0x04) != 0)
			{ // If extra field is present, skip it
				inputPos += readBits(16);
			}
			if ((flg & 0x08) != 0)
			{ // If name is present, skip it
				while (input[inputPos++] != 0)
				{
				}
			}
			if ((flg & 0x10) != 0)
			{  // If comment is present, skip it
				while (input[inputPos++] != 0)
				{
				}
			}
			if ((flg & 0x02) != 0)
			{ // If CRC16 is present, skip it
				inputPos += 2;
			}
			// Create output buffer of correct size
			int remaining = inputPos;
			inputPos = input.length - 4;
			output = new byte[readBits(16) | (readBits(16) << 16)];
			inputPos = remaining;

			lengthExtraBits = new byte[]
			{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
			lengthBase = new short[]
			{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
			distExtraBits = new byte[]
			{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
			distBase = new short[]
			{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
			codeLengthOrder = new byte[]
			{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

			// Read in every block still left
			int cur = 0;
			do
			{
				cur = readBits(1); // Read BFINAL bit;
				int type = readBits(2); // Read BTYPE bits
				if (type == 0)
				{
					storedBlock();
				}
				else if (type == 1)
				{
					fixedBlock();
				}
				else if (type == 2)
				{
					dynamicBlock();
				}
				else
				{
					throw new IOException("Invalid GZIP block");
				}
			} while (cur == 0);

			return output;
		}
		finally
		{
			outputPos = 0; // output array position
			bitBuffer = 0; // temp bits buffer
			bitIndex = 0; // current bit index
			inputPos = 0; // current byte index
			codeLengthOrder = null;
			distExtraBits = null;
			lengthExtraBits = null;
			output = null;
			input = null;
			distBase = null;
			lengthBase = null;
		}
	}

	// Reads uncompressed data stored in the GZIP file
	private static void storedBlock()
	{
		bitIndex = 0; // Align to byte border
		// Read LEN and NLEN using readBits()
		int len = readBits(16);
		int nlen = readBits(16);
		// Copy the following LEN bytes to output array
		System.arraycopy(input, inputPos, output, outputPos, len);
		inputPos += len;
		outputPos += len;
	}

	// Parses data encoded using the fixed Huffman tree
	private static void fixedBlock()
	{
		// Create the fixed trees
		byte[] dummy = new byte[288];
		for (int i = 0; i < 144; ++i)
		{
			dummy[i] = 8;
		}
		for (int i = 144; i < 256; ++i)
		{
			dummy[i] = 9;
		}
		for (int i = 256; i < 280; ++i)
		{
			dummy[i] = 7;
		}
		for (int i = 280; i < 288; ++i)
		{
			dummy[i] = 8;
		}
		int[] litTree = buildHuffman(dummy, 287);

		dummy = new byte[32];
		for (int k = 0; k < dummy.length; ++k)
		{
			dummy[k] = 5;
		}
		int[] distTree = buildHuffman(dummy, 31);
		// Parse the compressed data
		decodeBlock(litTree, distTree);
	}

	// Parses data full compressed, but supplies the huffman tree in
	// the beginning of the stream.
	private static void dynamicBlock()
	{
		// Get the number of litteral/length codes, number of distance codes and length
		// of "meta tree"
		int hlit = readBits(5) + 257;
		int hdist = readBits(5) + 1;
		int hclen = readBits(4) + 4;

		byte[] metaCode = new byte[19];
		for (int i = 0; i < hclen; ++i)
		{
			int idx = codeLengthOrder[i];
			metaCode[idx] = (byte) readBits(3);
		}
		int[] metaTree = buildHuffman(metaCode, 18);
		// Both code length lists are one sequence, so a repeat may run on from one into the other
		byte[] lengths = readCodeLengths(metaTree, hlit + hdist);
		byte[] distLengths = new byte[hdist];
		System.arraycopy(lengths, hlit, distLengths, 0, hdist);
		int[] llTree = buildHuffman(lengths, hlit - 1);
		int[] distTree = buildHuffman(distLengths, hdist - 1);
		// Parse the compressed data
		decodeBlock(llTree, distTree);
	}

	// Parses a block from the stream using the two supplied Huffman trees.
	private static void decodeBlock(int[] llTree, int[] distTree)
	{
		int length = 0, sym = 0;
		do
		{
			sym = decodeSymbol(llTree);
			if (sym > 256)
			{ // Length code
				sym -= 257; // Subtract 257 to get index
				length = lengthBase[sym];
				int bits = lengthExtraBits[sym];
				if (bits > 0)
				{
					length += readBits(bits);
				}
				sym = decodeSymbol(distTree);
				int dist = distBase[sym];
				bits = distExtraBits[sym];
				if (bits > 0)
				{
					dist += readBits(bits);
				}
				int cpy = outputPos - dist;
				for (int i = 0; i < length; ++i)
				{
					output[outputPos++] = output[cpy + i];
				}
			}
			else if (sym < 256)
			{
				// Literal value
				output[outputPos++] = (byte) sym;
			}
		} while (sym != 256);
	}

	// Reads the given number of bits
	// Returns the bits as a nonnegative integer.
	private static int readBits(int num)
	{
		int bits;
		if (bitIndex == 0)
		{
			bitBuffer = (input[inputPos++] & 0xff);
			bits = bitBuffer;
		}
		else
		{
			bits = bitBuffer >> bitIndex;
		}
		for (int i = 8 - bitIndex; i < num; i += 8)
		{
			bitBuffer = (input[inputPos++] & 0xff);
			bits |= (bitBuffer << i);
		}
		bitIndex = (bitIndex + num) & 7;
		return bits & ((1 << num) - 1);
	}

	// Decodes the next symbol using the supplied huffman tree
	private static int decodeSymbol(int[] tree)
	{
		int node = tree[0];
		while (node >= 0)
		{
			if (bitIndex == 0)
			{ // Get more bits if needed
				bitBuffer = (input[inputPos++] & 0xff);
			}
			boolean bit = (bitBuffer & (1 << bitIndex)) != 0;
			node = bit ? tree[node & 0xffff] : tree[node >> 16];
			bitIndex = (bitIndex + 1) & 7;
		}
		return node & 0xffff;
	}

	// Creates a huffman tree from the byte lengths of symbols 0..max.
	private static int[] buildHuffman(byte[] arr, int max)
	{
		int[] stats = new int[17];
		for (int i = 0; i <= max; ++i)
		{
			++stats[arr[i]];
		}
		stats[0] = 0;

		int cur = 0;
		int[] codes = new int[17];
		for (int i = 1; i <= 16; ++i)
		{
			cur = (cur + stats[i - 1]) << 1;
			codes[i] = cur;
		}
		int[] tree = new int[(max << 1) + 16];
		int cnt = 1;
		for (int i = 0; i <= max; ++i)
		{
			byte idx = arr[i];
			if (idx != 0)
			{
				int code = codes[idx]++;
				int pos = 0;
				for (int j = idx - 1; j >= 0; --j)
				{
					boolean bit = (code & (1 << j)) != 0;
					if (bit)
					{
						int rght = tree[pos] & 0xffff;
						if (rght == 0)
						{
							tree[pos] |= cnt;
							pos = cnt++;
						}
						else
						{
							pos = rght;
						}
					}
					else
					{
						int lft = tree[pos] >> 16;
						if (lft == 0)
						{
							tree[pos] |= (cnt << 16);
							pos = cnt++;
						}
						else
						{
							pos = lft;
						}
					}
				}
				tree[pos] = i | 0x80000000;
			}
		}
		return tree;
	}

	// Reads code lengths as specified in the deflate standard
	private static byte[] readCodeLengths(int[] metaTree, int num)
	{
		byte[] arr = new byte[num];
		for (int i = 0, pos = 0, last = 0; i < num;)
		{
			int cur = decodeSymbol(metaTree);
			int len;
			if (cur < 16)
			{
				len = 1;
			}
			else if (cur == 16)
			{
				len = 3 + readBits(2);
				cur = last;
			}
			else
			{
				if (cur == 17)
				{
					len = 3 + readBits(3);
				}
				else
				{
					len = 11 + readBits(7);
				}
				cur = 0;
			}
			while (len-- > 0)
			{
				arr[i++] = (byte) cur;
			}
			last = cur;
		}
		return arr;
	}
}
