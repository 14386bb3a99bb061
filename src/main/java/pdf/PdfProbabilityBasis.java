package pdf;

/**
 * Which probability distribution the strategy scan uses; the id is sent as pdf_probability_basis.
 */
public enum PdfProbabilityBasis {
	MyForecast(1);

	private final int m_id;

	PdfProbabilityBasis(int id) {
		m_id = id;
	}

	public int id() {
		return m_id;
	}
}
