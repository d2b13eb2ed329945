/**
 * Implementations supply these operations; this interface fixes only their signatures.
 */
public interface Callback
{
	void setLevel(int level);
	int getStep(int index);
	void setStep(int step);
	int clamp(int value,int limit);
	int scale(int value,int factor);
	int getCount();
	int reset();
	void setRange(int start,int end,int flag);
}
