package utils;

public class StackCache{
	
	public int m_size;
	public Object[] m_keys;
	public Object[] m_values;
	
	public StackCache(int size){
		m_size = size;
		m_keys = new Object[size];
		m_values = new Object[size];
	}
	
	public Object get(Object key){
		if(key != null) {
			for(int i=0;i<m_size;i++){
				if(key.equals(m_keys[i])){
					Object value = m_values[i];
					
					//Make recently accessed element to be the first one (correspond stack elements)
					for(;i>=1;i--){
						m_keys[i] = m_keys[i-1];
						m_values[i] = m_values[i-1];						
					}
					m_keys[0] = key;
					m_values[0] = value;
					return value;
				}
			}
		}
		return null;
	}
	
	public void put(Object key, Object value){
		if(get(key) != null ){
			//Get make key/value readjustment
			m_values[0] = value;
		}else{
			//Shift forward elements, so cache contains only m_size newest values
			for(int i=m_size-1;i>=1;i--){
				m_keys[i] = m_keys[i-1];
				m_values[i] = m_values[i-1];
			}
			m_keys[0] = key;
			m_values[0] = value;
		}
	}
	
	public void clear(){
		for(int i=0;i<m_size; i++)
		{
			m_keys[i] = null;
			m_values[i] = null;
		}
	}
	
	
}
