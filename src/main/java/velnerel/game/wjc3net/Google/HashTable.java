/*
 * Holds Ai_hash entries in a fixed-size array kept in descending hash order, used both as a stack
 * and as a table searched by binary search. updateHash inserts or merges by hash and sets
 * bModified; the seekHash overloads find an entry and return it only when its depths satisfy the
 * query.
 */
package velnerel.game.wjc3net.Google;

//---------------------- 비상용자료 ------------------------//
public class HashTable
{
	boolean bModified = false;

	int nSize = 0;
	Ai_hash tps[];

	HashTable(int nSpace)
	{
		tps = new Ai_hash[nSpace];
	}

	/**
	 * Fills every slot with a new entry for the no-argument push to hand out; slots cleared by
	 * removeAllElements hold null until this runs again.
	 */
	void instanciate()
	{
		for (int i=0;i<tps.length;i++) tps[i] = new Ai_hash();
	}

	void removeAllElements() 
	{ 
		for (int i=0;i<nSize;i++) tps[i] = null;
		nSize = 0; 
	}
	boolean isEmpty() { return nSize == 0; }
	Ai_hash push() { return tps[nSize++]; }
	/**
	 * Drops the entry when the array is full.
	 */
	void push(Ai_hash hash) 
	{ 
		if (nSize != tps.length) tps[nSize++] = hash;
	}
	Ai_hash pop() { return (nSize > 0) ? tps[--nSize] : null; }
	Ai_hash peek() { return (nSize > 0) ? tps[nSize-1] : null; }
	/**
	 * peek(n) looks n entries below the top, with 0 meaning the top.
	 */
	Ai_hash peek(int n) { return (nSize > n) ? tps[nSize-1-n] : null; }

	void insert(int nPos, Ai_hash tp)
	{
		// Shifts the entries from nPos up one slot, so the caller must leave a free slot.
		System.arraycopy(tps, nPos, tps, nPos+1, nSize-nPos);
		tps[nPos] = tp;
		nSize++;
	}

	//---------이분법으로 삽입/갱신 및 교체한다 ----------//
	void updateHash(Ai_hash tp)
	{
		int ilo, ieq, ihi, pivot;
		bModified = true;
		ilo = 0; ihi = nSize-1;
		if (ihi >= 0)
		{
			do {
				ieq = (ilo+ihi) >> 1;
				pivot = tps[ieq].hash;

				// On an equal hash, a new entry searched at least as deep is merged by its nDepth:
				// -1 keeps the larger value, 0 averages (stored 10 and new 20 give 15), 1
				// overwrites the value, and any other depth also copies both depths before
				// averaging.
				if (pivot == tp.hash) 
					{
						if (tp.nSeekedDepth >= tps[ieq].nSeekedDepth)
						{
							switch (tp.nDepth)
							{
							case -1: if (tps[ieq].value < tp.value) tps[ieq] = tp;
								break;	// 파라미터의 정보가 더 강하면 갱신
							
							//-- 상하한 사이의 값이다
							case 0: tps[ieq].value = (tps[ieq].value + tp.value) >>1;
								break;
							case 1: tps[ieq].value = tp.value;
								break;		// exact는 바로 쓴다
							default: tps[ieq].nDepth = tp.nDepth;
								tps[ieq].nSeekedDepth = tp.nSeekedDepth;
								tps[ieq].value = (tps[ieq].value + tp.value) >>1;

								break;
							}
						}
						return;
					} else {
						// Larger hashes sit at lower indices, so a pivot below the key sends the
						// search left.
						if (pivot < tp.hash) ihi = ieq - 1; else ilo = ieq + 1;
					}
			} while (ilo <= ihi);

			// With one free slot or none, nothing is inserted; the last probed entry is replaced
			// only if the new one was searched at least as deep.
			if (nSize >= tps.length - 1) 
			{
				// 비상용평가기억호출 - 정보가 가장 풍부한 것만을 갱신한다
				if (tp.nSeekedDepth >= tps[ieq].nSeekedDepth) tps[ieq] = tp;
				return;
			}

			// The last probe decides the side: a larger pivot means the new hash goes just after
			// it.
			if (pivot > tp.hash) insert(ieq+1, tp);
			else insert(ieq,tp);
		} else push(tp);
	}
	
	Ai_hash seekHash(Ai_hash tp)
	{
		int ilo, ieq, ihi, pivot;
		Ai_hash result = null;
		ilo = 0; ihi = nSize-1;
		if (ihi >= 0)
		{
			do {
				ieq = (ilo+ihi) >> 1;
				pivot = tps[ieq].hash;

				if (pivot == tp.hash) 
				{
					// A match is returned only if its nDepth is at most the requested one and its
					// nSeekedDepth at least the requested one; otherwise the result is null even
					// though the hash exists.
					if (tps[ieq].nDepth <= tp.nDepth && 
						tps[ieq].nSeekedDepth >= tp.nSeekedDepth) result = tps[ieq];
					return result;
				} else {
					if (pivot < tp.hash) ihi = ieq - 1; else ilo = ieq + 1;
				}
			} while (ilo <= ihi);
		}

		return result;
	}

	/**
	 * Same lookup as above, taking the key fields directly.
	 */
	Ai_hash seekHash(int hash, int nDepth, int nSeekedDepth)
	{
		int ilo, ieq, ihi, pivot;
		Ai_hash result = null;
		ilo = 0; ihi = nSize-1;
		if (ihi >= 0)
		{
			do {
				ieq = (ilo+ihi) >> 1;
				pivot = tps[ieq].hash;

				if (pivot == hash) 
				{
					if (tps[ieq].nDepth <= nDepth && 
						tps[ieq].nSeekedDepth >= nSeekedDepth) result = tps[ieq];
					return result;
				} else {
					if (pivot < hash) ihi = ieq - 1; else ilo = ieq + 1;
				}
			} while (ilo <= ihi);
		}

		return result;
	}
}
