package com.qualara.report.taglib.bean;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.search.Search;
import com.qualara.search.schema.ExpirationControl;
import com.qualara.search.schema.FreeFormQueryItem;
import com.qualara.search.schema.InitialSearch;
import com.qualara.search.schema.InitialSearchChoice;
import com.qualara.search.schema.SearchRequest;
import com.qualara.search.schema.SearchRequestChoice;
import com.qualara.search.schema.Structured;
import com.qualara.search.schema.pager.Cell;
import com.qualara.search.schema.pager.ChildRow;
import com.qualara.search.schema.pager.PageResult;
import com.qualara.search.schema.pager.Row;
import com.qualara.search.schema.pager.Value;
import com.qualara.search.ws.axis.SearchServiceLocator;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SearchServiceSupport {
	
	private static final String CREDENTIALS_MAP = "Credentials";
	private static final String DATA_SOURCES_CACHE = "spd_data_sources_cache";
	private static Logger c_Logger = Logger.getLogger(SearchServiceSupport.class);
	private static final char LABEL_SEPARATOR = ',';
	private String i_CredentialName;
	private HttpSession i_Session;
	private HttpServletRequest i_Request;


	public SearchServiceSupport (HttpServletRequest request, String credentialName) {
		i_Request = request;
		i_Session = request.getSession();
		i_CredentialName  = credentialName;
	}
	
	/**
	 * Runs the search query against the Search service using the given user name and password.
	 * @param uid user name
	 * @param pw password
	 * @param advSearchString search criteria for repository service request
	 * @return The resultant PageResult set from a Search service GET
	 * @throws Exception encountered problem when wiring to service or accessing various interfaces
	 */
	public  PageResult getDataSets( String uid, String pw, String advSearchString) throws Exception {
		
	 
		// Authenticates with the given user name and password. This overload bypasses the session
		// cache.
		Search searchService = this.getSearchService(new UserNameToken(uid, pw));  
		SearchRequest searchRequest = this.createRequest(advSearchString);
		PageResult pageResults = searchService.search25(searchRequest);
		
		return pageResults;
		
	}
	
	// Results are cached in the session per query; the service is only called on a cache miss.
	public  PageResult getDataSets(String searchQuery) throws Exception {
		 
		PageResult searchResults  = null;
		// The cache lives for the session. It is keyed only by query text, so another credential
		// name in the same session with the same query reuses the stored result.
		Hashtable<String, PageResult> cache = (Hashtable<String, PageResult>) i_Session.getAttribute(DATA_SOURCES_CACHE);
				
		if ( cache == null ) {
			cache = new Hashtable<String, PageResult>();
			i_Session.setAttribute(DATA_SOURCES_CACHE, cache);
		} 
		
		searchResults = cache.get(searchQuery);
		
		if ( searchResults == null ) {
			 SecurityToken securityToken = this.getSecurityToken();
			 Search searchService = this.getSearchService(securityToken);
			 SearchRequest searchRequest = this.createRequest(searchQuery);
			searchResults = searchService.search25(searchRequest);
			// A Hashtable cannot store null, so the service result must be non-null here.
			cache.put(searchQuery, searchResults);

		}
		
		return searchResults;
	}
		

	private Search getSearchService(SecurityToken securityToken) throws Exception {
		URL url = ServiceServices.getURL("search/search");
		SearchServiceLocator searchServiceLocator = new SearchServiceLocator();
		// Builds a new stub on each call. The token must be applied before the stub is used, or
		// calls go out without its security.
		Search searchService = searchServiceLocator.getSearch(url);
		securityToken.updateServiceSecurity(searchService);
		return searchService;
	}


	public SearchResultRecord[] getRecords (PageResult searchResults) throws Exception {
		// We only would like to get as many records back as there are entries in PageResult
		// otherwise, we will get an array containing nulls in trailing locations
		return getDataSetNameArray(searchResults);
	}


	
	/**
	 *
	 * @param searchResults
	 * @return array of SearchResultRecord for the rows that have content
	 * @throws Exception
	 */
	private SearchResultRecord[] getDataSetNameArray(PageResult searchResults) throws Exception 
			 {
		
		int arrayRowCount = 0;		
		
		Hashtable<String, String> columnMap = SearchResultRecord.getColumnPositionToInputOrder(searchResults);
		
		// The array is sized by the same non-empty test used in the loop below. If the two tests
		// diverge, the array either overflows or ends with null entries.
		arrayRowCount = getNumberRowsWithContent(searchResults);
		SearchResultRecord[] vals = new SearchResultRecord[arrayRowCount];
		
		int nbrRows = searchResults.getRowCount();
		int used = 0;
		
		for (int row = 0; row < nbrRows; row++) {
			// for each row, get the cell count
			Row curRow = searchResults.getRow(row);
			int cellCnt = curRow.getCellCount();
			int childRowCnt = curRow.getChildRowCount();

			// A row with no child rows, or only blank ones, is skipped even if its top-level cells
			// hold values.
			String concatenatedLabels = "";
			
			// then get the child row count
			for (int cRow = 0; cRow < childRowCnt; cRow++) {
		
				ChildRow childRow = curRow.getChildRow(cRow);
				concatenatedLabels = concatenatedLabels + getConcatenatedCellValues(childRow);
			}

			// If concatenation turned out to be blank, it means no row was retrieved with non blank values
			// the row that Search returned was not actually with any child rows in which the row values
			// were blank for all cells, so just skip it
			if (!concatenatedLabels.equals("")) {
				// mapping this row's index to the inputted order
				vals[used] = new  SearchResultRecord(columnMap); 
				
				
				// fill in pager proper elements for this row
				for (int rowCellIndex = 0; rowCellIndex < cellCnt; rowCellIndex++) {
					// will have only 1 value, but coded so that it might have more
					Value[] cValues = curRow.getCell(rowCellIndex).getValue();

					for (int cellValueIndex = 0; cellValueIndex < cValues.length; cellValueIndex++) {

						Value c = cValues[cellValueIndex];
						String cValue = c.getDisplay();
						 // Top-level cells are applied before sub-columns, so a sub-column mapped
						 // to the same key overwrites the column value.
						 vals[used].setFieldValue(SearchResultRecord.ColumnHeirachyType.column,rowCellIndex,cValue,i_Request);
					
					}
				}
				// fill in pager sub-column elements for this row
				// then get the child row count
				for (int cRow = 0; cRow < childRowCnt; cRow++) {

					ChildRow childRow = curRow.getChildRow(cRow);

					// for the row get the cell count
					int cellCount = childRow.getCellCount();

					for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {

						Cell cell = childRow.getCell(cellIndex);
						int valueCount = cell.getValueCount();

						for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
							Value value = cell.getValue(valueIndex);
							String valueDisplay = value.getDisplay();
							vals[used].setFieldValue(SearchResultRecord.ColumnHeirachyType.subColumn,cellIndex,valueDisplay,i_Request);
						}
					
					}
				}
				// The URI comes from the row itself, not from any column.
				vals[used].setUri(curRow.getUri());
				used++; // only increment within this block in order not account for empty rows
			}
		}

		return vals;
	}


	/**
	 * Concatenates all non-empty values of the child row's cells, separated by a comma and a space.
	 * An empty string is returned when the child row has no non-empty values.
	 * @param childRow the child row containing values as cells
	 * @return comma separated values of the sub-columns of the passed in child row
	 */
	private String getConcatenatedCellValues (ChildRow childRow) {
	
		String labels= "";
		
		int cellCount = childRow.getCellCount();

		for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {

			Cell cell = childRow.getCell(cellIndex);

			// get the cells for column index
			int valueCount = cell.getValueCount();

			for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
				Value value = cell.getValue(valueIndex);
				String valueDisplay = value.getDisplay();

				if( valueDisplay != null && !valueDisplay.equals("") ) {
					// Reference comparison holds only while labels is still the initial literal,
					// because every later assignment is non-empty. For example, values "a", "",
					// "b" give "a, b".
					if ( labels == "" ) {
						labels = valueDisplay;
					} else {
						labels  = labels + LABEL_SEPARATOR + " " + valueDisplay;
					}	
				}    
			}
		}
		
		return labels;
		
	}
	
	/**
	 *  We need an exact count of host fields. This method determines the number or rows that
	 *  have legit content. The problem with simply going on the length of the array returned by
	 *  the search engine is that is retrieves rows of metadata even if they contain no values
	 *  to return to a given search query
	 * @param searchResults all the returned search results
	 * @return number of rows that contain text
	 */
	private int getNumberRowsWithContent(PageResult searchResults){

		int arrayRowCount = 0;
		
		int nbrRows = searchResults.getRowCount();
		
		for (int row = 0; row < nbrRows; row++) {
			
			// for each row, get the cell count
			Row curRow = searchResults.getRow(row);
			
			int childRowCnt = curRow.getChildRowCount();
			
			boolean countIt = false; 
			
			// then get the child row count
			for (int cRow = 0; cRow < childRowCnt; cRow++) {
			
				ChildRow childRow = curRow.getChildRow(cRow);
				String concatenatedLabels = getConcatenatedCellValues(childRow);
				// One non-empty child row is enough to count the whole row.
				if ( concatenatedLabels != null && !concatenatedLabels.equals("")) {
					countIt = true;
				}
			}

			// If concatenation turned out to be blank, it means no row was retrieved with non blank values
			// the row that Search returned was not actually with any child rows in which the row values
			// were blank for all cells, so just skip it
			if ( countIt ) {
				arrayRowCount++; 
			}
		}
		return arrayRowCount;
	}



	/**
	 * Constructs a more generic Search Service request given a free-form query request, which 
	 * sets the parameters for how many rows to return,which fields to include for return,
	 * set sort field (using a returned field) and provide search request criteria from
	 * a free-form search request string
	 * @param  advSearchString string with search criteria criteria for the repository service request
	 * @return SearchRequest built up to make a call to Search service GET
	 */
	public SearchRequest getRequest (String advSearchString) {
		return createRequest(advSearchString);
	}


	/**
	 * Constructs a more generic Search Service request given a free-form query request, which 
	 * sets the parameters for how many rows to return,which fields to include for return,
	 * set sort field (using a returned field) and provide search request criteria from
	 * a free-form search request string
	 * @param  advSearchString string with search criteria criteria for the repository service request
	 * @return SearchRequest built up to make a call to Search service GET
	 */	
	private SearchRequest createRequest (String advSearchString) {

		SearchRequest request = new SearchRequest();

		// Need to set paging parameters so we get all entries in a single page GET
		request.setPageSize(Integer.MAX_VALUE);

		request.setSortField(SearchResultRecord.SearchKey.titleKey.key);

		
		for( SearchResultRecord.SearchKey searchKey : SearchResultRecord.SearchKey.values()){
			// Every SearchKey field is requested. Results map back by field name in
			// getColumnPositionToInputOrder, so column position need not follow declaration order.
			request.addReturnField(searchKey.key);
		}
	
		FreeFormQueryItem  freeFormQuery = new FreeFormQueryItem();
		freeFormQuery.setValue(advSearchString);

		Structured structCriteria = new Structured(); 
		structCriteria.setFreeFormQueryItem(freeFormQuery);

		InitialSearchChoice initialChoice = new InitialSearchChoice();
		initialChoice.setStructured(structCriteria);

		InitialSearch  initialSearch = new InitialSearch();
		initialSearch.setInitialSearchChoice(initialChoice);

		// Expiration filtering uses the moment the request is built. With includeIfOwner set, the
		// owner's own items are also included.
		Date currentdate = new java.util.Date(System.currentTimeMillis());

		ExpirationControl expirationControl = new ExpirationControl();
		expirationControl.setStarting(currentdate);    
		expirationControl.setIncludeIfOwner(true);
		
		initialSearch.setExpirationControl(expirationControl);

		SearchRequestChoice choice = new SearchRequestChoice(); 
		choice.setInitialSearch(initialSearch);
		request.setSearchRequestChoice(choice);  

		return request;	
	}


	/**
	 * Gets the security token of the named credential stored in the session
	 * @return SecurityToken used to access the repository service that is resident on the app server
	 * @throws Exception unexpected result in interface or wiring problems
	 */
	@SuppressWarnings("rawtypes") // suppress the raw type warnings regarding the credentials map
	private SecurityToken getSecurityToken() throws Exception {
		
		// The session must hold a Map under "Credentials" containing an entry for the credential
		// name. If either is missing, this throws a NullPointerException.
		Map map = (Map) i_Session.getAttribute(CREDENTIALS_MAP);
		Credential repositoryCredential = (Credential) map.get(i_CredentialName);
		return repositoryCredential.getSecurityToken();
	}
	
}
